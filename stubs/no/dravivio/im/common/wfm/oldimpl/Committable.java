// Stand-in for the workflow framework's model attribute that the commit applies to the network element.
package no.dravivio.im.common.wfm.oldimpl;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.MOID;

public class Committable extends ModelAttribute
{
	public Committable(String name, String activityId, Object value)
	{
		super(name, activityId, value);
	}

	/** Applies the attribute; true on success. */
	public boolean commit(IStatusFeedback fb)
	{
		return true;
	}

	/** The value to commit, or null when nothing changed. */
	public Object getModifiedValue()
	{
		return isDirty() ? getValue() : null;
	}

	/** Called when the workflow ends. */
	public void cleanUp()
	{
		clear();
	}

	/** Display text of a value for summaries and feedback. */
	public static String prettyPrint(Object o)
	{
		if (o == null)
		{
			return "";
		}
		if (o instanceof AxxEnum)
		{
			return ((AxxEnum) o).getLabel();
		}
		if (o instanceof AxxStringEnum)
		{
			return ((AxxStringEnum) o).getLabel();
		}
		if (o instanceof AxxMOIDEnum)
		{
			return prettyPrint(((AxxMOIDEnum) o).getLabel());
		}
		if (o instanceof Boolean)
		{
			return ((Boolean) o).booleanValue() ? "Yes" : "No";
		}
		if (o instanceof MOID)
		{
			MOID m = (MOID) o;
			return m.isNull() ? "" : m.getObjectId().getId();
		}
		return o.toString();
	}
}
