// Stand-in for the framework's unchecked SystemException.
package no.dravivio.common.msg;

public class SystemException extends RuntimeException
{
	public SystemException(String msg)
	{
		super(msg);
	}

	public SystemException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
