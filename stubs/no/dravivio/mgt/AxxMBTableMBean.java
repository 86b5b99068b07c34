// Stand-in for the management framework's table MBean: rows are MOs read as MoAttributeLists.
package no.dravivio.mgt;

import no.dravivio.common.AxxIterator;

public interface AxxMBTableMBean
{
	/** Rows with the given columns (null = all), as MoAttributeList elements. */
	public AxxIterator getRowIterator(String[] columns);

	public MoAttributeList[] getRows();

	public AxxIterator addRows(AttributeList[] rows);

	public void editRows(MoAttributeList[] rows);

	public void deleteRow(MOID row);
}
