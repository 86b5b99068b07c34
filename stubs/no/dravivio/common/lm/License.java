// Stand-in for an installed licence as the licence manager lists it.
package no.dravivio.common.lm;

public interface License
{
	public String toString();
}
