// Stand-in for the function factory's failure.
package no.dravivio.mgt.funcfac;

public class FunctionException extends Exception
{
	public FunctionException(String msg)
	{
		super(msg);
	}
}
