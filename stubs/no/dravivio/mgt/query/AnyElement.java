// Stand-in for a query step along any relation from parent to child.
package no.dravivio.mgt.query;

public class AnyElement extends QueryPathElement
{
	public AnyElement()
	{
		super(null, "parent", "child", null, null);
	}
}
