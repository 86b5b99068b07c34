// Stand-in for the information model's helpers: labels of MOs and the type of a network element.
package no.dravivio.im.util;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

public class IMUtil
{
	private static final IMUtil INSTANCE = new IMUtil();

	public static IMUtil getInstance()
	{
		return INSTANCE;
	}

	private static ManagementServer server()
	{
		return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
	}

	/** The MO's "Label", else its MOID's text. */
	public String getLabel(MOID moid)
	{
		try
		{
			return String.valueOf(server().getAttribute(moid, "Label"));
		}
		catch (MBeanException e)
		{
			return String.valueOf(moid);
		}
	}

	/** The NE's equipment type, such as "AXX155E_3_0". */
	public String getNeType(MOID ne)
	{
		return server().getEquipmentType(ne.getResourceId());
	}
}
