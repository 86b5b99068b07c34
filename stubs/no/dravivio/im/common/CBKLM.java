// Stand-in for the information model's capability bytes of an SDH point: one byte a level
// ([1] AU-4-4c, [2] AU-4, [3] TU-3), 0 = the point can be structured to that level.
package no.dravivio.im.common;

public class CBKLM implements java.io.Serializable
{
	private final byte[] bytes;

	public CBKLM(byte[] bytes)
	{
		this.bytes = (byte[]) bytes.clone();
	}

	public byte[] byteValue()
	{
		return (byte[]) bytes.clone();
	}
}
