// Stand-in for the management framework's checked failure of an MBean call.
package no.dravivio.mgt;

public class MBeanException extends Exception
{
	public MBeanException(String msg)
	{
		super(msg);
	}

	public MBeanException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public Throwable getTargetException()
	{
		return getCause() == null ? this : getCause();
	}
}
