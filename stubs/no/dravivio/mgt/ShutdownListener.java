// Stand-in for the management framework's shutdown callback.
package no.dravivio.mgt;

public interface ShutdownListener
{
	public void shutdown(ManagedResource resource);
}
