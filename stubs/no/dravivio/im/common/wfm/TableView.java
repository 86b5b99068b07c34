// Stand-in for the workflow framework's view of a table attribute: its columns and pending changes.
package no.dravivio.im.common.wfm;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TableView
{
	public List getAllColumnNames();

	public Map getAddMap();

	public Set getDeleteSet();

	public Map getEditMap();

	public String getLabel();
}
