// Stand-in for the management framework's resource id: names the resource (NE address or "DBResource") an MO lives in.
package no.dravivio.mgt;

public class RID implements java.io.Serializable, Comparable
{
	private final String id;

	public RID(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public boolean equals(Object o)
	{
		return o instanceof RID && String.valueOf(id).equals(String.valueOf(((RID) o).id));
	}

	public int hashCode()
	{
		return String.valueOf(id).hashCode();
	}

	public int compareTo(Object o)
	{
		return String.valueOf(id).compareTo(String.valueOf(((RID) o).id));
	}

	public String toString()
	{
		return id;
	}
}
