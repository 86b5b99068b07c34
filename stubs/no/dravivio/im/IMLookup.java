// Stand-in for the information model's lookups, answered from the management server.
package no.dravivio.im;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.im.common.StructureManagerMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MOID;

public class IMLookup
{
	/** The class under which an NE's SDH structure manager is registered. */
	public static final String SDH_STRUCTURE_MANAGER = "no.dravivio.im.common.StructureManager";

	static ManagementServer server()
	{
		return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
	}

	/** The MOs matching the pattern, in a new list. */
	public static MOIDList query(MOID pattern)
	{
		return server().queryMBeans(pattern);
	}

	/** The single MO matching the pattern, or null when none or several match. */
	public static MOID queryOne(MOID pattern)
	{
		MOIDList l = server().queryMBeans(pattern);
		return l.size() == 1 ? (MOID) l.get(0) : null;
	}

	/** The NE of an MO: the MO on its resource that has an "EquipmentType". */
	public static MOID getNeMoid(MOID moid)
	{
		MOIDList l = query(new MOID("*", null, moid.getResourceId()));
		for (int i = 0; i < l.size(); i++)
		{
			try
			{
				server().getAttribute(l.getMOID(i), "EquipmentType");
				return l.getMOID(i);
			}
			catch (MBeanException e)
			{
				// not the NE
			}
		}
		return null;
	}

	/** The SDH structure manager of the NE (registered on the NE's resource). */
	public static StructureManagerMBean getSdhStructureManager(MOID ne)
	{
		return (StructureManagerMBean) MBeanProxy.createInstance(new MOID(SDH_STRUCTURE_MANAGER, null, ne.getResourceId()), server());
	}
}
