package no.dravivio.bs.util;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

/**
 * Access to the management server for the bs parts: the server itself, NE facts, MBean proxies and
 * attribute reads.
 */
public class BSUtil
{
	/**
	 * One shared instance, made when the class loads. It keeps no fields, so every call asks the
	 * locator for the server again.
	 */
	private static BSUtil instance = new BSUtil();

	public static BSUtil getInstance()
	{
		return instance;
	}

	public ManagementServer getMgtService()
	{
		return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
	}

	/**
	 * The equipment type of the NE the MOID lives on; "" when the server knows none, never null.
	 */
	public String getNeType(MOID ne)
	{
		String type = getMgtService().getEquipmentType(ne.getResourceId());
		return type == null ? "" : type;
	}

	/**
	 * A proxy for the MBean of the given class (the first one registered).
	 *
	 * @throws ClassNotFoundException when the server has no MBean of that class
	 */
	public Object getMBeanProxy(String beanClassName) throws ClassNotFoundException
	{
		ManagementServer ms = getMgtService();
		// Only the class is set in the query MOID. Of the MBeans that match, the first listed is
		// proxied.
		MOIDList list = ms.queryMBeans(new MOID(beanClassName, null, null));
		if (list.size() == 0)
		{
			throw new ClassNotFoundException("No MBean of class " + beanClassName);
		}
		return MBeanProxy.createInstance(list.getMOID(0), ms);
	}

	/**
	 * The attribute's value, or null when the MO or the attribute cannot be read.
	 */
	public Object getAttribute(MOID moid, String attribute)
	{
		try
		{
			return getMgtService().getAttribute(moid, attribute);
		}
		catch (MBeanException e)
		{
			return null;
		}
	}
}
