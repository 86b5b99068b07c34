// Stand-in for the management framework's MBean proxy factory; MemoryServer builds the proxy.
package no.dravivio.mgt;

public class MBeanProxy
{
	public static Object createInstance(MOID moid, ManagementServer server)
	{
		return ((MemoryServer) server).proxy(moid);
	}
}
