// Stand-in for the workflow framework's model attribute: a named value bound to an activity (page).
package no.dravivio.im.common.wfm.oldimpl;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ContId;
import no.dravivio.mgt.ManagementServer;

public class ModelAttribute
{
	protected Logger log = Logger.getLogger(getClass());
	private final String name;
	private final String activityId;
	private final Object defaultValue;
	private Object value;
	private boolean dirty;
	boolean set;
	WFModel model;

	public ModelAttribute(String name, Object value)
	{
		this(name, null, value, false);
	}

	public ModelAttribute(String name, String activityId, Object value)
	{
		this(name, activityId, value, false);
	}

	public ModelAttribute(String name, String activityId, Object value, boolean alwaysEnabled)
	{
		this.name = name;
		this.activityId = activityId;
		this.defaultValue = value;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getActivityId()
	{
		return activityId;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public WFModel getModel()
	{
		return model;
	}

	public ManagementServer getManagementServer()
	{
		return model.getManagementServer();
	}

	public ContId getContraintContainerId()
	{
		return model.getContraintContainerId();
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	/** Back to the default value, neither dirty nor set. */
	public void clear()
	{
		value = defaultValue;
		dirty = false;
		set = false;
	}
}
