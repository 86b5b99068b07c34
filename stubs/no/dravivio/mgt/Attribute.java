// Stand-in for the management framework's named attribute value; a failed read holds its exception.
package no.dravivio.mgt;

public class Attribute implements java.io.Serializable
{
	private final String name;
	private final Object value;

	public Attribute(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isException()
	{
		return value instanceof Throwable;
	}

	public int getIntValue()
	{
		return ((Number) (value instanceof no.dravivio.common.val.AxxInteger ? Integer.valueOf(((no.dravivio.common.val.AxxInteger) value).value()) : value)).intValue();
	}

	public boolean getBooleanValue()
	{
		return ((Boolean) value).booleanValue();
	}

	public String toString()
	{
		return name + "=" + value;
	}
}
