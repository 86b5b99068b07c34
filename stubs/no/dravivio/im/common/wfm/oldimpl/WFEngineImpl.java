// Stand-in for the workflow framework's engine: loads the process definition (the activity ids, each with
// an optional "attribute=value" condition for being on the path) named by getProcessDefinitionName() from
// /wfm/<name>.txt, creates the model, validates every activity after each change, keeps the workflow state
// and runs the commit.
package no.dravivio.im.common.wfm.oldimpl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

public abstract class WFEngineImpl implements WFEngine
{
	protected Logger log = Logger.getLogger(getClass());
	private WFModel model;
	private Map activities;
	private String current;
	private String workflowState = INCOMPLETE;
	private boolean commitInProgress;

	public WFEngineImpl()
	{
	}

	public ManagementServer getManagementServer()
	{
		return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
	}

	public void setModel(WFModel model)
	{
		this.model = model;
	}

	public WFModel getModel()
	{
		return model;
	}

	/** Starts the workflow on a network element: the model (the first supported one unless the engine set
	 *  its own) is bound to it and its attributes are created; the first activity becomes current. */
	public void start(MOID ne) throws Exception
	{
		if (model == null)
		{
			model = (WFModel) getSupportedModels()[0].getDeclaredConstructor().newInstance();
			model.setManagementServer(getManagementServer());
		}
		model.setNeMoid(ne);
		model.initAttributes();
		gotoActivity(((Activity) getActivities().get(0)).getId());
	}

	/** The activities of the process definition, in order. */
	public List getActivities()
	{
		if (activities == null)
		{
			activities = new LinkedHashMap();
			String name = "/wfm/" + getProcessDefinitionName() + ".txt";
			try (InputStream in = WFEngineImpl.class.getResourceAsStream(name))
			{
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = r.readLine()) != null)
				{
					String[] w = line.trim().split("\\s+");
					if (w[0].length() > 0 && !w[0].startsWith("#"))
					{
						String[] cond = w.length > 1 ? w[1].split("=", 2) : new String[2];
						activities.put(w[0], new GenericActivity(w[0], cond[0], cond[1]));
					}
				}
			}
			catch (Exception e)
			{
				throw new SystemException("No process definition " + name, e);
			}
		}
		return new ArrayList(activities.values());
	}

	public Activity getActivity(String id)
	{
		getActivities();
		return (Activity) activities.get(id);
	}

	public String getCurrentActivity()
	{
		return current;
	}

	/** True when the activity's condition holds (its attribute's value, an enum's number, equals the text). */
	public boolean isOnPath(GenericActivity act)
	{
		if (act.condAttribute == null)
		{
			return true;
		}
		Object v = model.getValue(act.condAttribute);
		String text = v instanceof AxxEnum ? String.valueOf(((AxxEnum) v).value()) : String.valueOf(v);
		return act.condValue.equals(text);
	}

	/** Makes the activity current and validates. */
	public void gotoActivity(String id)
	{
		if (getActivity(id) == null)
		{
			throw new IllegalArgumentException("No activity " + id);
		}
		current = id;
		validateAll();
	}

	public Object get(String id) throws SystemException
	{
		return getModel().getValue(id);
	}

	/** Sets an attribute as a user does on a page, then validates. */
	public void set(String id, Object value)
	{
		getModel().set(id, value);
		validateAll();
	}

	public ModelAttribute getAttribute(String name)
	{
		return getModel().getAttribute(name);
	}

	public boolean isAttributeSet(String name)
	{
		return getModel().isAttributeSet(name);
	}

	public boolean isCommitInProgress()
	{
		return commitInProgress;
	}

	/** Tells the pages an activity's state changed; the host reads the states after each validation. */
	public void postActivityChange(Activity act)
	{
	}

	public void postWorkflowState(String state)
	{
		workflowState = state;
	}

	public String getWorkflowState()
	{
		return workflowState;
	}

	/**
	 * Validates every activity in order: those off the path are DISABLED, the rest start ENABLED and
	 * get validate() unless an activity before them disabled them. The workflow is COMPLETE when every activity on the path is OK; then
	 * validateWorkflowState may post its own state.
	 */
	public void validateAll()
	{
		if (commitInProgress)
		{
			return;
		}
		List acts = getActivities();
		for (Iterator i = acts.iterator(); i.hasNext();)
		{
			GenericActivity a = (GenericActivity) i.next();
			a.setState(isOnPath(a) ? ENABLED : DISABLED);
		}
		Map states = new LinkedHashMap();
		boolean complete = true;
		for (Iterator i = acts.iterator(); i.hasNext();)
		{
			GenericActivity a = (GenericActivity) i.next();
			if (isOnPath(a) && !DISABLED.equals(a.getState()))
			{
				validate(a);
			}
		}
		for (Iterator i = acts.iterator(); i.hasNext();)
		{
			GenericActivity a = (GenericActivity) i.next();
			states.put(a.getId(), a.getState());
			complete = complete && (!isOnPath(a) || OK.equals(a.getState()));
		}
		postWorkflowState(complete ? COMPLETE : INCOMPLETE);
		validateWorkflowState(states, (GenericActivity) getActivity(current));
	}

	/** Default rule: an activity is OK. */
	public void validate(Activity act)
	{
		act.setState(OK);
	}

	public void validateWorkflowState(Map workflow, GenericActivity lastActivity)
	{
	}

	/** The state of every activity once a commit is done. */
	protected String activityStateAfterCommit()
	{
		return OK;
	}

	/** Generic summary: each attribute that was set, in HTML. */
	public String getModificationSummary()
	{
		StringBuffer b = new StringBuffer("<html><body><table>");
		for (Iterator i = getModel().getAttributes().iterator(); i.hasNext();)
		{
			ModelAttribute a = (ModelAttribute) i.next();
			if (a.isDirty())
			{
				b.append("<tr><td>" + a.getName() + "</td><td>" + Committable.prettyPrint(a.getValue()) + "</td></tr>");
			}
		}
		return b.append("</table></body></html>").toString();
	}

	public boolean commit(IStatusFeedback fb)
	{
		commitInProgress = true;
		try
		{
			return getModel().commit(fb);
		}
		finally
		{
			afterCommit();
		}
	}

	public boolean commit(IMultiStatusFeedback mfb)
	{
		commitInProgress = true;
		try
		{
			return getModel().commit(mfb);
		}
		finally
		{
			afterCommit();
		}
	}

	private void afterCommit()
	{
		commitInProgress = false;
		for (Iterator i = getActivities().iterator(); i.hasNext();)
		{
			((Activity) i.next()).setState(activityStateAfterCommit());
		}
	}

	/** Ends the workflow. */
	public void cleanUp()
	{
		getModel().cleanUp();
	}
}
