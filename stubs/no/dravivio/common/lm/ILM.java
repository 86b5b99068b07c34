// Stand-in for the licence manager's interface. No implementation is registered: the lookup answers null.
package no.dravivio.common.lm;

public interface ILM
{
	public java.util.List listLicenses() throws LicenseManagementException;
}
