// Stand-in for the management framework's reference from an attribute to another MO.
package no.dravivio.mgt;

public class AttRef implements java.io.Serializable
{
	private final MOID moid;

	public AttRef(MOID moid)
	{
		this.moid = moid;
	}

	public MOID getMoid()
	{
		return moid;
	}

	public String toString()
	{
		return "AttRef[" + moid + "]";
	}
}
