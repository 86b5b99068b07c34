// Stand-in for the management framework's base managed object; MemoryServer.register sets its resource.
package no.dravivio.mgt;

public class DefaultMo
{
	protected ManagedResource resource;
}
