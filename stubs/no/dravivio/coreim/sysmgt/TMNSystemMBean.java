// Stand-in for the TMN server's system-management MBean; host.TMNSystem implements it.
package no.dravivio.coreim.sysmgt;

import no.dravivio.mgt.TableRef;

public interface TMNSystemMBean
{
	public long getTotalMemory();

	public long getUsedMemory();

	public long getFreeMemory();

	public String getIcs();

	public String getUptime();

	public String getServerHostName();

	public String getServerHostAddress();

	public TableRef getDataSources();
}
