// Stand-in for the management framework's deployed component of an equipment type, with its properties
// ("UserLabel" is the brand name).
package no.dravivio.mgt.deploy;

import java.util.HashMap;
import java.util.Map;

public class Component
{
	private final String name;
	private final Map properties = new HashMap();

	public Component(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setProperty(String key, Object value)
	{
		properties.put(key, value);
	}

	public Object getProperty(String key)
	{
		return properties.get(key);
	}
}
