/*
 * Lets a BWP CoS settings attribute report whether it is valid.
 */
package no.dravivio.bs.esc;

public interface ES_BWPCosSettings {
  public boolean validate();
}
