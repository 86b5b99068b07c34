// Stand-in for the information model's IP address value.
package no.dravivio.im.common;

public class IPAddress implements java.io.Serializable
{
	private final String address;

	public IPAddress(String address)
	{
		this.address = address;
	}

	public boolean equals(Object o)
	{
		return o instanceof IPAddress && String.valueOf(address).equals(String.valueOf(((IPAddress) o).address));
	}

	public int hashCode()
	{
		return String.valueOf(address).hashCode();
	}

	public String toString()
	{
		return address;
	}
}
