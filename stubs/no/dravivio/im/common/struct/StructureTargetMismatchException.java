// Stand-in for the information model's refusal of a structure that does not fit the point it is applied to.
package no.dravivio.im.common.struct;

public class StructureTargetMismatchException extends Exception
{
	public StructureTargetMismatchException(String msg)
	{
		super(msg);
	}
}
