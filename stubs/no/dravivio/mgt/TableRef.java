// Stand-in for the management framework's reference to a table MO.
package no.dravivio.mgt;

public class TableRef implements java.io.Serializable
{
	private final MOID moid;

	public TableRef(MOID moid)
	{
		this.moid = moid;
	}

	public MOID getMoid()
	{
		return moid;
	}

	public String toString()
	{
		return "TableRef[" + moid + "]";
	}
}
