// Stand-in for the licence manager's failure.
package no.dravivio.common.lm;

public class LicenseManagementException extends Exception
{
	public LicenseManagementException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
