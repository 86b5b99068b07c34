/*
 * Lets the UNI L2CP settings attribute report its own validity.
 */
package no.dravivio.bs.esc;

public interface UNIL2CPSettings {

  public boolean validate();

}
