// Stand-in for the management framework's view of the server that an MO is registered in.
package no.dravivio.mgt;

import no.dravivio.mgt.query.QueryPath;

public interface ManagedResource
{
	public MOIDList queryMBeans(QueryPath path);

	public void addShutdownListener(ShutdownListener l);
}
