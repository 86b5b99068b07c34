// Stand-in for the management framework's relation query, a chain of QueryPathElements.
package no.dravivio.mgt.query;

import no.dravivio.mgt.MOID;

public class QueryPath implements java.io.Serializable
{
	private QueryPathElement[] elements = new QueryPathElement[0];

	public QueryPath()
	{
	}

	public QueryPath(QueryPathElement[] elements)
	{
		this.elements = elements;
	}

	/** The children of parent, along any relation, that match childPattern. */
	public QueryPath(MOID parent, MOID childPattern)
	{
		this.elements = new QueryPathElement[] {new QueryPathElement(null, "parent", "child", parent, childPattern)};
	}

	public void setQueryPathElements(QueryPathElement[] elements)
	{
		this.elements = elements;
	}

	public QueryPathElement[] getQueryPathElements()
	{
		return elements;
	}
}
