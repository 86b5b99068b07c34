// Stand-in for the management framework's list of deployed components (one per equipment type).
package no.dravivio.mgt.deploy;

public interface ComponentList
{
	/** The component of the equipment type, or null. */
	public Component getComponent(String eqType);
}
