// Stand-in for the management framework's managed-object view of an MBean: its MOID.
package no.dravivio.mgt;

public interface Mo
{
	public MOID getId();
}
