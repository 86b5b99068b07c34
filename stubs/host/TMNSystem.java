// Stand-in for the TMN server's system management: this JVM's memory and uptime, this machine's host name
// and address; Ics and the DataSources table come from the loaded data.
package host;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

import no.dravivio.coreim.sysmgt.TMNSystemMBean;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MemoryServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

public class TMNSystem implements TMNSystemMBean
{
	public static final MOID MOID = new MOID("no.dravivio.coreim.sysmgt.TMNSystem", "SystemManagement", new RID("DBResource"));
	public static final MOID DATA_SOURCES = new MOID("no.dravivio.coreim.sysmgt.DataSources", "DataSources", new RID("DBResource"));
	private static final long MB = 1024 * 1024;
	private final MemoryServer ms;

	public TMNSystem(MemoryServer ms)
	{
		this.ms = ms;
		ms.createTable(DATA_SOURCES);
	}

	public long getTotalMemory()
	{
		return Runtime.getRuntime().totalMemory() / MB;
	}

	public long getUsedMemory()
	{
		return getTotalMemory() - getFreeMemory();
	}

	public long getFreeMemory()
	{
		return Runtime.getRuntime().freeMemory() / MB;
	}

	public String getIcs()
	{
		return String.valueOf(ms.value(MOID, "Ics"));
	}

	public String getUptime()
	{
		long s = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
		return (s / 3600) + "h " + (s / 60 % 60) + "m " + (s % 60) + "s";
	}

	public String getServerHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (java.io.IOException e)
		{
			return "localhost";
		}
	}

	public String getServerHostAddress()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (java.io.IOException e)
		{
			return "127.0.0.1";
		}
	}

	public TableRef getDataSources()
	{
		return new TableRef(DATA_SOURCES);
	}
}
