// Stand-in for the framework's enum constraint that keeps its values in the order they were added.
package no.dravivio.common.val;

public class InOrderAxxEnumConstraint extends AxxEnumConstraint
{
	public InOrderAxxEnumConstraint()
	{
		super(null, new java.util.LinkedHashMap());
	}
}
