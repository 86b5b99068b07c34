// Stand-in for the framework's string enum constraint: the keys, labels and descriptions an AxxStringEnum
// may take, in the order added. Deployed constraints are registered per container.
package no.dravivio.common.val;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.config.ContId;

public class AxxStringEnumConstraint implements java.io.Serializable
{
	private static final Map DEPLOYED = new HashMap();
	private final String constraintId;
	/** value -> {label, description} */
	final Map entries = new LinkedHashMap();

	public AxxStringEnumConstraint()
	{
		this(null);
	}

	public AxxStringEnumConstraint(String constraintId)
	{
		this.constraintId = constraintId;
	}

	public static synchronized void deploy(ContId container, AxxStringEnumConstraint c)
	{
		DEPLOYED.put((container == null ? "" : container.getId()) + "|" + c.getConstraintId(), c);
	}

	public static synchronized AxxStringEnumConstraint lookup(String id, ContId container)
	{
		Object c = container == null ? null : DEPLOYED.get(container.getId() + "|" + id);
		return (AxxStringEnumConstraint) (c != null ? c : DEPLOYED.get("|" + id));
	}

	public String getConstraintId()
	{
		return constraintId;
	}

	public void addValue(String value, String label, String description)
	{
		entries.put(value, new String[] {label, description});
	}

	String[] entry(String value)
	{
		return (String[]) entries.get(value);
	}

	String firstValue()
	{
		return entries.isEmpty() ? null : (String) entries.keySet().iterator().next();
	}

	public AxxStringEnum[] getAxxValueSet()
	{
		List l = new ArrayList();
		for (Iterator i = entries.keySet().iterator(); i.hasNext();)
		{
			l.add(new AxxStringEnum((String) i.next(), this));
		}
		return (AxxStringEnum[]) l.toArray(new AxxStringEnum[l.size()]);
	}
}
