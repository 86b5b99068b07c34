// Stand-in for one step of a relation query: from the anchor (or the previous step's MOs) along a relation.
package no.dravivio.mgt.query;

import no.dravivio.mgt.MOID;

public class QueryPathElement implements java.io.Serializable
{
	final String relation;
	final String fromRole;
	final String toRole;
	final MOID anchor;
	final MOID pattern;

	public QueryPathElement(String relation, String fromRole, String toRole, MOID anchor, MOID pattern)
	{
		this.relation = relation;
		this.fromRole = fromRole;
		this.toRole = toRole;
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

	public String getToRole()
	{
		return toRole;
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
