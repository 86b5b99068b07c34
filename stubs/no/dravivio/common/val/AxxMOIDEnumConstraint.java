// Stand-in for the framework's constraint of an AxxMOIDEnum: string keys with a MOID as label, in the order
// added. Deployed constraints are registered per container.
package no.dravivio.common.val;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.config.ContId;
import no.dravivio.mgt.MOID;

public class AxxMOIDEnumConstraint implements java.io.Serializable
{
	private static final Map DEPLOYED = new HashMap();
	private final String constraintId;
	/** key -> {label, description} */
	private final Map entries = new LinkedHashMap();

	public AxxMOIDEnumConstraint()
	{
		this(null);
	}

	public AxxMOIDEnumConstraint(String constraintId)
	{
		this.constraintId = constraintId;
	}

	public static synchronized void deploy(ContId container, AxxMOIDEnumConstraint c)
	{
		DEPLOYED.put((container == null ? "" : container.getId()) + "|" + c.constraintId, c);
	}

	public static synchronized AxxMOIDEnumConstraint lookup(String id, ContId container)
	{
		Object c = container == null ? null : DEPLOYED.get(container.getId() + "|" + id);
		return (AxxMOIDEnumConstraint) (c != null ? c : DEPLOYED.get("|" + id));
	}

	public void addValue(String key, MOID label, String description)
	{
		entries.put(key, new Object[] {label, description});
	}

	Object[] entry(String key)
	{
		return (Object[]) entries.get(key);
	}

	String firstValue()
	{
		return entries.isEmpty() ? null : (String) entries.keySet().iterator().next();
	}

	String keyOf(MOID label)
	{
		for (Iterator i = entries.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			if (label.equals(((Object[]) e.getValue())[0]))
			{
				return (String) e.getKey();
			}
		}
		return null;
	}

	public AxxMOIDEnum[] getAxxValueSet()
	{
		List l = new ArrayList();
		for (Iterator i = entries.keySet().iterator(); i.hasNext();)
		{
			l.add(new AxxMOIDEnum((String) i.next(), this));
		}
		return (AxxMOIDEnum[]) l.toArray(new AxxMOIDEnum[l.size()]);
	}
}
