// Stand-in for the framework's constraint of an AxxAttributeListEnum: keys with an attribute list as label,
// in the order added.
package no.dravivio.common.val;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.mgt.AttributeList;

public class AxxAttributeListEnumConstraint implements java.io.Serializable
{
	/** key -> {label, description} */
	private final Map entries = new LinkedHashMap();

	public void addValue(String key, AttributeList label, String description)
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

	public AxxAttributeListEnum[] getAxxValueSet()
	{
		List l = new ArrayList();
		for (Iterator i = entries.keySet().iterator(); i.hasNext();)
		{
			l.add(new AxxAttributeListEnum((String) i.next(), this));
		}
		return (AxxAttributeListEnum[]) l.toArray(new AxxAttributeListEnum[l.size()]);
	}
}
