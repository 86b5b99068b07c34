// Stand-in for the framework's unchecked EnvironmentException.
package no.dravivio.common.msg;

public class EnvironmentException extends RuntimeException
{
	public EnvironmentException(String msg)
	{
		super(msg);
	}

	public EnvironmentException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
