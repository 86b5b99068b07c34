// Stand-in for the framework's bit-set integer value type (a mask of bits).
package no.dravivio.common.val;

public class AxxBitInteger implements java.io.Serializable
{
	private final long value;

	public AxxBitInteger(long value)
	{
		this.value = value;
	}

	public long value()
	{
		return value;
	}

	public String toString()
	{
		return "0x" + Long.toHexString(value).toUpperCase();
	}
}
