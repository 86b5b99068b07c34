// Stand-in for the framework's string value type.
package no.dravivio.common.val;

public class AxxString implements java.io.Serializable
{
	private final String value;

	public AxxString(String value)
	{
		this.value = value;
	}

	public String value()
	{
		return value;
	}

	public boolean equals(Object o)
	{
		return o instanceof AxxString && String.valueOf(value).equals(String.valueOf(((AxxString) o).value));
	}

	public int hashCode()
	{
		return String.valueOf(value).hashCode();
	}

	public String toString()
	{
		return value;
	}
}
