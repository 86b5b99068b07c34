// Stand-in for the management framework's refusal of an operation on an MO.
package no.dravivio.mgt;

public class OperationException extends RuntimeException
{
	public OperationException(String msg)
	{
		super(msg);
	}

	public OperationException(String msg, MOID moid)
	{
		super(msg);
	}
}
