// Stand-in for the information model's detailed capability bytes of an SDH point: one byte a level
// ([1] AU-4-16c/8c, [2] AU-4-4c/2c, [3] AU-4, [4] TU-3), 0 = the point can be structured to that level.
package no.dravivio.im.common;

public class DCBKLM implements java.io.Serializable
{
	private final byte[] bytes;

	public DCBKLM(byte[] bytes)
	{
		this.bytes = (byte[]) bytes.clone();
	}

	public byte[] byteValue()
	{
		return (byte[]) bytes.clone();
	}
}
