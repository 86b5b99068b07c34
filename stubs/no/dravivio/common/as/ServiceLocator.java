// Stand-in for the application server's service registry: the host binds its services here by name.
package no.dravivio.common.as;

import java.util.HashMap;
import java.util.Map;

public class ServiceLocator
{
	private static final ServiceLocator INSTANCE = new ServiceLocator();
	private final Map services = new HashMap();

	public static ServiceLocator getInstance()
	{
		return INSTANCE;
	}

	public synchronized void bind(String name, Object service)
	{
		services.put(name, service);
	}

	/** The service bound to name; when required and there is none, an IllegalStateException. */
	public synchronized Object lookup(String name, boolean required)
	{
		Object s = services.get(name);
		if (s == null && required)
		{
			throw new IllegalStateException("No service " + name);
		}
		return s;
	}
}
