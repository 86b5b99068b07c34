// Stand-in for the information model's byte array value: its text is two hex digits a byte.
package no.dravivio.im.common;

public class ByteArray implements java.io.Serializable
{
	private final byte[] bytes;

	public ByteArray(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			b.append(String.format("%02x", bytes[i] & 0xff));
		}
		return b.toString();
	}
}
