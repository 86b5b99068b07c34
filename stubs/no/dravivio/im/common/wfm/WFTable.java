// Stand-in for the workflow framework's editable table attribute: rows added, edited and deleted on a page.
package no.dravivio.im.common.wfm;

import java.util.Map;
import java.util.Set;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public interface WFTable
{
	public Map getAddMap();

	public Set getDeleteSet();

	public Map getEditMap();

	public MOID addRow(AttributeList row);

	/** The row's "Id" names the row to change. */
	public void editRow(AttributeList row);

	public void deleteRow(MOID rowId);

	public MOID createRowId(AttributeList row, int seqNum);
}
