// Stand-in for the management framework's list of MOIDs.
package no.dravivio.mgt;

public class MOIDList extends java.util.ArrayList
{
	public MOIDList()
	{
	}

	public MOIDList(java.util.Collection c)
	{
		super(c);
	}

	public MOID getMOID(int i)
	{
		return (MOID) get(i);
	}
}
