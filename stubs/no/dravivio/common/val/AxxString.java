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

	public String toString()
	{
		return value;
	}
}
