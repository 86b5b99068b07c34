// Stand-in for the workflow framework's table attribute base: rows added on the page, keyed by createRowId.
package no.dravivio.im.common.wfm.oldimpl;

import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public abstract class AbstractWFTable extends ModelAttribute
{
	private final Map addMap = new LinkedHashMap();
	private int seq;

	public AbstractWFTable(String name, String activityId, Object value)
	{
		super(name, activityId, value);
	}

	public abstract MOID createRowId(AttributeList row, int seqNum);

	public MOID addRow(AttributeList row)
	{
		MOID id = createRowId(row, seq++);
		addMap.put(id, row);
		return id;
	}

	public Map getAddMap()
	{
		return addMap;
	}

	/** Drops the rows, then as ModelAttribute.clear(). */
	public void clear()
	{
		addMap.clear();
		seq = 0;
		super.clear();
	}
}
