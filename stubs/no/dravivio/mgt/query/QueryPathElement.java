// Stand-in for one step of a relation query: from the anchor (or the previous step's MOs) in fromRole to the
// MOs in the relation's other role.
package no.dravivio.mgt.query;

import no.dravivio.mgt.MOID;

public class QueryPathElement implements java.io.Serializable
{
	final String relation;
	final String fromRole;
	final MOID anchor;
	final MOID pattern;

	public QueryPathElement(String relation, String fromRole, String toRole, MOID anchor, MOID pattern)
	{
		this.relation = relation;
		this.fromRole = fromRole;
		this.anchor = anchor;
		this.pattern = pattern;
	}

	public String getRelation()
	{
		return relation;
	}

	public String getFromRole()
	{
		return fromRole;
	}

	public MOID getAnchor()
	{
		return anchor;
	}

	public MOID getPattern()
	{
		return pattern;
	}
}
