// Stand-in for the management framework's attribute list of one MO (a table row).
package no.dravivio.mgt;

public class MoAttributeList extends AttributeList
{
	private MOID moid;

	public MoAttributeList(MOID moid)
	{
		this.moid = moid;
	}

	public MoAttributeList(MOID moid, AttributeList atts)
	{
		this.moid = moid;
		addAll(atts);
	}

	public MOID getMOID()
	{
		return moid;
	}

	public AttributeList getAttributeList()
	{
		AttributeList l = new AttributeList();
		l.addAll(this);
		return l;
	}
}
