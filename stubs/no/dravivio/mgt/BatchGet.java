// Stand-in for one read of a Batch; the result is null when the read failed.
package no.dravivio.mgt;

public class BatchGet
{
	final MOID moid;
	final String[] names;
	Object result;

	BatchGet(MOID moid, String[] names)
	{
		this.moid = moid;
		this.names = names;
	}

	public Object getResult()
	{
		return result;
	}
}
