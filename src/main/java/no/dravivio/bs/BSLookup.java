package no.dravivio.bs;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

/**
 * Lookups of the server services and MBeans that the bs parts use.
 */
public class BSLookup
{
	/** Class of the PM collect-config table. */
	public static final String PM_CONFIG_CLASS = "no.dravivio.coreim.pm.PMCollectConfig";

	/**
	 * Returns the service registered under the given name.
	 */
	public static Object get(String name)
	{
		return ServiceLocator.getInstance().lookup(name, true);
	}

	/**
	 * Returns the server's function factory (a FunctionFactoryMBean), or null when it has none.
	 */
	public static Object getFunctionFactoryMBean()
	{
		return ServiceLocator.getInstance().lookup("FunctionFactory", false);
	}

	/**
	 * Returns the PM collect-config table, or null when the server has none.
	 */
	public static AxxMBTableMBean getPMConfigTable()
	{
		ManagementServer ms = (ManagementServer) get("ManagementServer");
		// Only the table held on the DBResource resource is asked for.
		MOIDList tables = ms.queryMBeans(new MOID(PM_CONFIG_CLASS, null, new RID("DBResource")));
		if (tables.size() == 0)
		{
			return null;
		}
		// When several tables match, the first in the server's list is used.
		return (AxxMBTableMBean) MBeanProxy.createInstance(tables.getMOID(0), ms);
	}
}
