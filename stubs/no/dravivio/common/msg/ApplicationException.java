// Stand-in for the framework's unchecked ApplicationException.
package no.dravivio.common.msg;

public class ApplicationException extends RuntimeException
{
	public ApplicationException(String msg)
	{
		super(msg);
	}

	public ApplicationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
