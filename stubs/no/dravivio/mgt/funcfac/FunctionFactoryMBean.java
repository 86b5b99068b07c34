// Stand-in for the management framework's function factory (branding and function properties).
package no.dravivio.mgt.funcfac;

public interface FunctionFactoryMBean
{
	public Object getValue(String group, String key) throws FunctionException;
}
