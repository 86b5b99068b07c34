// Stand-in for the workflow framework's activity: an id from the process definition, its state, and the
// condition "attribute=value" under which it is on the workflow's path (none = always).
package no.dravivio.im.common.wfm.oldimpl;

import no.dravivio.im.common.wfm.Activity;

public class GenericActivity implements Activity
{
	private final String id;
	final String condAttribute;
	final String condValue;
	private String state = "ENABLED";

	public GenericActivity(String id, String condAttribute, String condValue)
	{
		this.id = id;
		this.condAttribute = condAttribute;
		this.condValue = condValue;
	}

	public String getId()
	{
		return id;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}
}
