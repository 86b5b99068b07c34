// Stand-in for the management framework's failure to reach a network element.
package no.dravivio.mgt;

public class EquipmentCommunicationException extends RuntimeException
{
	public EquipmentCommunicationException(String msg)
	{
		super(msg);
	}
}
