/*
 * Resolves an attribute value against a caller-supplied context object.
 */
package no.dravivio.bs.esc;

public interface UNIContextAttribute {

  public Object getValue(Object context);

}
