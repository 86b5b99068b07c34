/*
 * UNI selection whose add map and per-page checks gate workflow states.
 */
package no.dravivio.bs.esc;

import java.util.Map;

public interface UNISelectionTable {

  public Map getAddMap();
  public boolean validateForUNI();
  public boolean validateForBWP();
  public Object getValue();

}
