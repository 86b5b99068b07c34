/*
 * Management interface that exposes the current configuration report as a string.
 */
package no.dravivio.bs.util;

public interface TMNRunningConfigReportMBean
{
  public String getCurrentConfigReport();
}
