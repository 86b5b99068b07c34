// Stand-in for the framework's integer enum constraint: the values, labels, descriptions and symbolic ids
// an AxxEnum may take, ordered by value. Deployed constraints are registered per container.
package no.dravivio.common.val;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.common.config.ContId;

public class AxxEnumConstraint implements java.io.Serializable
{
	private static final Map DEPLOYED = new HashMap();
	private final String constraintId;
	/** value -> {label, description, id} */
	final Map entries;

	public AxxEnumConstraint()
	{
		this(null);
	}

	public AxxEnumConstraint(String constraintId)
	{
		this(constraintId, new TreeMap());
	}

	AxxEnumConstraint(String constraintId, Map entries)
	{
		this.constraintId = constraintId;
		this.entries = entries;
	}

	/** Deploys a constraint in a container (null = every container). */
	public static synchronized void deploy(ContId container, AxxEnumConstraint c)
	{
		DEPLOYED.put((container == null ? "" : container.getId()) + "|" + c.getConstraintId(), c);
	}

	/** The constraint deployed under id in the container, else in every container; null when none. */
	public static synchronized AxxEnumConstraint lookup(String id, ContId container)
	{
		Object c = container == null ? null : DEPLOYED.get(container.getId() + "|" + id);
		return (AxxEnumConstraint) (c != null ? c : DEPLOYED.get("|" + id));
	}

	public String getConstraintId()
	{
		return constraintId;
	}

	public void addValue(int value, String label, String description)
	{
		addValue(value, label, description, null);
	}

	public void addValue(int value, String label, String description, String id)
	{
		entries.put(Integer.valueOf(value), new String[] {label, description, id});
	}

	String[] entry(int value)
	{
		return (String[]) entries.get(Integer.valueOf(value));
	}

	int firstValue()
	{
		return entries.isEmpty() ? 0 : ((Integer) entries.keySet().iterator().next()).intValue();
	}

	public AxxEnum[] getAxxValueSet()
	{
		List l = new ArrayList();
		for (Iterator i = entries.keySet().iterator(); i.hasNext();)
		{
			l.add(new AxxEnum(((Integer) i.next()).intValue(), this));
		}
		return (AxxEnum[]) l.toArray(new AxxEnum[l.size()]);
	}
}
