// Stand-in for the information model's lookups, answered from the management server.
package no.dravivio.im;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MOID;

public class IMLookup
{
	static ManagementServer server()
	{
		return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
	}

	/** The MOs matching the pattern, in a new list. */
	public static MOIDList query(MOID pattern)
	{
		return server().queryMBeans(pattern);
	}
}
