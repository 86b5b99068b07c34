// Stand-in for the management framework's batch of attribute reads, run by ManagementServer.executeBatch.
package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.List;

public class Batch
{
	private final List list = new ArrayList();

	public void getAttributes(MOID moid, String[] names)
	{
		list.add(new BatchGet(moid, names));
	}

	public List getBatchList()
	{
		return list;
	}
}
