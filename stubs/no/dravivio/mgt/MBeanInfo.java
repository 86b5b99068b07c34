// Stand-in for the management framework's description of an MBean (its class and description).
package no.dravivio.mgt;

public class MBeanInfo implements java.io.Serializable
{
	private final String className;
	private final String description;

	public MBeanInfo(String className, String description)
	{
		this.className = className;
		this.description = description;
	}
}
