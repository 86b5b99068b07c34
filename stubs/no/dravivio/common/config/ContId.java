// Stand-in for the framework's constraint container id: names where enum constraints are deployed
// (the resource id of an NE, or "DBResource").
package no.dravivio.common.config;

public class ContId implements java.io.Serializable
{
	private final String id;

	public ContId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public boolean equals(Object o)
	{
		return o instanceof ContId && String.valueOf(id).equals(String.valueOf(((ContId) o).id));
	}

	public int hashCode()
	{
		return String.valueOf(id).hashCode();
	}

	public String toString()
	{
		return id;
	}
}
