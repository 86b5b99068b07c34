// Stand-in for the management framework's component list: the host adds the components it deploys.
package no.dravivio.mgt.deploy;

import java.util.HashMap;
import java.util.Map;

public class ComponentListImpl implements ComponentList
{
	private static final ComponentListImpl INSTANCE = new ComponentListImpl();
	private final Map components = new HashMap();

	public static ComponentList getInstance()
	{
		return INSTANCE;
	}

	public static synchronized void deploy(Component c)
	{
		INSTANCE.components.put(c.getName(), c);
	}

	public synchronized Component getComponent(String eqType)
	{
		return (Component) components.get(eqType);
	}
}
