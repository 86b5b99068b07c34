// Stand-in for the framework's integer value type.
package no.dravivio.common.val;

public class AxxInteger implements java.io.Serializable
{
	private final long value;

	public AxxInteger()
	{
		this(0L);
	}

	public AxxInteger(int value)
	{
		this((long) value);
	}

	public AxxInteger(long value)
	{
		this.value = value;
	}

	public int value()
	{
		return (int) value;
	}

	public long longValue()
	{
		return value;
	}

	public boolean equals(Object o)
	{
		return o instanceof AxxInteger && ((AxxInteger) o).value == value;
	}

	public int hashCode()
	{
		return (int) value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
