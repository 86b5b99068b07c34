// Stand-in for the management framework's base of dynamic MBeans: the server constructs one with its
// MBeanInfo, registers it (MemoryServer.register sets the resource) and then calls onCreate().
package no.dravivio.mgt;

public class DefaultDynamicMBean extends DefaultMo
{
	private final MBeanInfo info;

	public DefaultDynamicMBean(MBeanInfo info)
	{
		this.info = info;
	}

	/** Called by the server once the bean is registered. */
	public void onCreate()
	{
	}
}
