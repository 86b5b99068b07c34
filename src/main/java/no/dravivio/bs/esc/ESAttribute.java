/*
 * Contract for an ES workflow attribute that can validate itself, exposing a value and an add map.
 */
package no.dravivio.bs.esc;

import java.util.Map;

public interface ESAttribute {

  public boolean validate();

  public Object getValue();

  public Map getAddMap();

}
