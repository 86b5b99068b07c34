// Stand-in for one MO found through the relation service.
package no.dravivio.mgt.relation;

import no.dravivio.mgt.MOID;

public class RelationResult implements java.io.Serializable
{
	private final MOID moid;

	public RelationResult(MOID moid)
	{
		this.moid = moid;
	}

	public MOID getMOID()
	{
		return moid;
	}
}
