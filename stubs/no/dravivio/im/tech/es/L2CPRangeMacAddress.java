// Stand-in for the Ethernet model's L2CP range address: the last byte of the 01-80-C2-00-00-xx address.
package no.dravivio.im.tech.es;

public class L2CPRangeMacAddress implements java.io.Serializable
{
	private final int value;

	public L2CPRangeMacAddress(Integer value)
	{
		this.value = value.intValue();
	}

	public int getValue()
	{
		return value;
	}

	public String toString()
	{
		return String.format("01-80-C2-00-00-%02X", value);
	}
}
