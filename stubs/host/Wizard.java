// Stand-in for the management client's wizard pages: "wizard" drives a workflow engine, started for an NE by
// the name its part registers, as its pages do (set and get attributes, go to an activity, show the summary,
// commit with a status feedback).
package host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;

public class Wizard
{
	private static final Map ENGINES = new TreeMap();
	private static final Map WIZARDS = new WeakHashMap();
	private final Host h;
	private WFEngineImpl engine;

	private Wizard(Host h)
	{
		this.h = h;
	}

	/** Registers an engine factory: "wizard <name> <NE moid>" starts a workflow with a new engine. */
	public static void engine(String name, Supplier factory)
	{
		ENGINES.put(name, factory);
	}

	/** The engine of the host's current workflow, or null. */
	public static WFEngineImpl current(Host h)
	{
		Wizard w = (Wizard) WIZARDS.get(h);
		return w == null ? null : w.engine;
	}

	static void install(Host h)
	{
		Wizard w = new Wizard(h);
		WIZARDS.put(h, w);
		h.command("wizard", (x, a) -> w.run(a));
	}

	private void run(String[] a) throws Exception
	{
		String sub = a.length > 1 ? a[1] : "";
		if (ENGINES.containsKey(sub) && a.length == 3)
		{
			engine = (WFEngineImpl) ((Supplier) ENGINES.get(sub)).get();
			engine.start(Host.moid(a[2]));
			states();
		}
		else if (engine == null || !(sub.equals("set") && a.length == 4 || sub.equals("get") && a.length == 3 || sub.equals("goto") && a.length == 3
				|| sub.equals("summary") || sub.equals("commit")))
		{
			throw new IllegalArgumentException("wizard " + ENGINES.keySet() + " <NE moid> | set <attribute> <value> | get <attribute>"
					+ " | goto <activity> | summary | commit" + (engine == null ? " (start a workflow first)" : ""));
		}
		else if (sub.equals("set"))
		{
			engine.set(attribute(a[2]), value(a[2], a[3]));
			h.out.println("workflow " + engine.getWorkflowState());
		}
		else if (sub.equals("get"))
		{
			h.out.println(show(engine.get(attribute(a[2])), true));
		}
		else if (sub.equals("goto"))
		{
			engine.gotoActivity(a[2]);
			states();
		}
		else if (sub.equals("summary"))
		{
			summary();
		}
		else
		{
			commit();
		}
	}

	private String attribute(String name)
	{
		if (engine.getAttribute(name) == null)
		{
			throw new IllegalArgumentException("no attribute " + name);
		}
		return name;
	}

	/** A number for an enum attribute (one of its choices), else a typed value as in the data files. */
	private Object value(String name, String text) throws Exception
	{
		Object cur = engine.get(name);
		if (cur instanceof AxxEnum && text.matches("\\d+"))
		{
			AxxEnum e = (AxxEnum) ((AxxEnum) cur).clone();
			e.setValue(Integer.parseInt(text));
			if (e.getConstraint() != null && !choices(e).contains(e))
			{
				throw new IllegalArgumentException(text + " is not one of the choices:" + choiceText(e));
			}
			return e;
		}
		return h.value(text, engine.getModel().getResourceId());
	}

	private static List choices(AxxEnum e)
	{
		return java.util.Arrays.asList(((AxxEnumConstraint) e.getConstraint()).getAxxValueSet());
	}

	/** Display text; an iterator shows its elements, an enum its choices when asked. */
	public static String show(Object v, boolean choices)
	{
		if (v instanceof AxxIterator)
		{
			List l = new ArrayList();
			while (((AxxIterator) v).hasNext())
			{
				l.addAll(java.util.Arrays.asList(((AxxIterator) v).next_n(10)));
			}
			return l.toString();
		}
		if (choices && v instanceof AxxEnum && ((AxxEnum) v).getConstraint() != null)
		{
			return Host.show(v) + "   (choices:" + choiceText((AxxEnum) v) + ")";
		}
		return Host.show(v);
	}

	private static String choiceText(AxxEnum e)
	{
		StringBuffer b = new StringBuffer();
		for (Iterator i = choices(e).iterator(); i.hasNext();)
		{
			b.append(" " + Host.show(i.next()) + (i.hasNext() ? "," : ""));
		}
		return b.toString();
	}

	/** Each activity's state (* = the current one) and the workflow's. */
	private void states()
	{
		for (Iterator i = engine.getActivities().iterator(); i.hasNext();)
		{
			Activity act = (Activity) i.next();
			h.out.println((act.getId().equals(engine.getCurrentActivity()) ? "* " : "  ") + act.getId() + " " + act.getState());
		}
		h.out.println("workflow " + engine.getWorkflowState());
	}

	/**
	 * The modification summary and the summary page's attributes, then the states once validated. The page is
	 * read before it is shown, so attributes filled while others are read show their final value.
	 */
	private void summary()
	{
		h.out.println(engine.getModificationSummary().replaceAll("</tr>", "\n").replaceAll("</td><td>", ": ").replaceAll("<[^>]*>", "").trim());
		List page = new ArrayList();
		for (Iterator i = engine.getModel().getAttributes().iterator(); i.hasNext();)
		{
			ModelAttribute att = (ModelAttribute) i.next();
			if (WFEngine.ACT_SUMMARY.equals(att.getActivityId()))
			{
				att.getValue();
				page.add(att);
			}
		}
		for (Iterator i = page.iterator(); i.hasNext();)
		{
			ModelAttribute att = (ModelAttribute) i.next();
			h.out.println(att.getName() + ": " + show(att.getValue(), false));
		}
		engine.validateAll();
		states();
	}

	/** Commits as the Finish button does, offered only while the workflow is COMPLETE; prints the feedback. */
	private void commit()
	{
		if (!WFEngine.COMPLETE.equals(engine.getWorkflowState()))
		{
			throw new IllegalStateException("the workflow is " + engine.getWorkflowState() + ": nothing to commit yet");
		}
		final StringBuffer text = new StringBuffer();
		final StringBuffer progress = new StringBuffer();
		boolean ok = engine.commit(new IStatusFeedback()
		{
			public void setStatusText(String t)
			{
				text.append(t);
			}

			public void setStatusText(String t, int level)
			{
				text.append(t);
			}

			public void setStatusProgress(int p)
			{
				progress.append(" " + p + "%");
			}

			public void setStatus(Object name, Object value)
			{
				text.append(name + ": " + value + "\n");
			}
		});
		h.out.println(text.toString().trim());
		h.out.println((ok ? "committed" : "commit failed") + ", progress" + progress);
	}
}
