// Stand-in for the management client's wizard pages: "wizard" drives a workflow engine, started for an NE by
// the name its part registers, as its pages do (set and get attributes, edit table rows, go to an activity, show
// the summary, commit with a status feedback, or a multi-status one that asks what to do when a step fails).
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
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.feedback.BasicMultiStatusFeedback;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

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
				|| sub.equals("summary") || sub.equals("commit") || sub.matches("add|edit|delete") && a.length >= 3))
		{
			throw new IllegalArgumentException("wizard " + ENGINES.keySet() + " <NE moid> | set <attribute> <value> | get <attribute>"
					+ " | goto <activity> | summary | commit | add <table> Name=value... | edit <table> <row> Name=value... | delete <table> <row>"
					+ (engine == null ? " (start a workflow first)" : ""));
		}
		else if (sub.equals("set"))
		{
			engine.set(attribute(a[2]), value(engine.get(a[2]), a[3]));
			h.out.println("workflow " + engine.getWorkflowState());
		}
		else if (sub.matches("add|edit|delete"))
		{
			row(a);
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

	/**
	 * A typed value as in the data files, else one of the current value's kind: an enum's choice by its number or
	 * key (or label), a number, a boolean, a map with some entries changed ("Name=value,...").
	 */
	private Object value(Object cur, String text) throws Exception
	{
		Object typed = h.value(text, engine.getModel().getResourceId());
		if (typed != text)
		{
			return typed;
		}
		if (cur instanceof AxxEnum || cur instanceof AxxStringEnum || cur instanceof AxxAttributeListEnum)
		{
			String key = null;
			for (Iterator i = choices(cur).iterator(); i.hasNext() && key == null;)
			{
				Object e = i.next();
				String[] k = Host.show(e).split(" ", 2);
				key = k[0].equals(text) || k.length > 1 && k[1].equals(text) || e instanceof AxxEnum && text.equals(((AxxEnum) e).getId()) ? k[0] : null;
			}
			if (key == null && (!choices(cur).isEmpty() || !(cur instanceof AxxEnum) || !text.matches("-?\\d+")))
			{
				throw new IllegalArgumentException(text + " is not one of the choices:" + choiceText(cur));
			}
			Object v = cur.getClass().getMethod("clone").invoke(cur);
			if (v instanceof AxxEnum)
			{
				((AxxEnum) v).setValue(Integer.parseInt(key == null ? text : key));
			}
			else
			{
				v.getClass().getMethod("setValue", String.class).invoke(v, key);
			}
			return v;
		}
		if (cur instanceof Map)
		{
			Map m = new java.util.HashMap((Map) cur);
			for (String kv : text.split(","))
			{
				String[] nv = kv.split("=", 2);
				m.put(nv[0], value(m.get(nv[0]), nv[1]));
			}
			return m;
		}
		return cur instanceof Integer ? Integer.valueOf(text) : cur instanceof AxxInteger ? new AxxInteger(Long.parseLong(text))
				: cur instanceof Boolean ? Boolean.valueOf(text) : text;
	}

	/** An enum's choices (enums of its kind); none without a constraint. */
	private static List choices(Object e)
	{
		try
		{
			Object c = e.getClass().getMethod("getConstraint").invoke(e);
			return c == null ? new ArrayList() : java.util.Arrays.asList((Object[]) c.getClass().getMethod("getAxxValueSet").invoke(c));
		}
		catch (ReflectiveOperationException x)
		{
			throw new IllegalStateException(x);
		}
	}

	/** Rows of a table attribute: "add <table> Name=value...", "edit|delete <table> <row>" (a row by its Id's object id). */
	private void row(String[] a) throws Exception
	{
		ModelAttribute t = engine.getAttribute(attribute(a[2]));
		AttributeList row = a[1].equals("add") ? new AttributeList() : find(a[2], a[3]);
		AttributeList edit = new AttributeList();
		for (int i = a[1].equals("add") ? 3 : 4; i < a.length; i++)
		{
			String[] nv = a[i].split("=", 2);
			edit.add(nv[0], value(row.getValue(nv[0]), nv[1]));
		}
		if (a[1].equals("add"))
		{
			((WFTable) t).addRow(edit);
		}
		else if (a[1].equals("delete"))
		{
			((WFTable) t).deleteRow((MOID) row.getValue("Id"));
		}
		else
		{
			edit.add(0, new Attribute("Id", row.getValue("Id")));
			engine.set(a[2], edit);
		}
		engine.validateAll();
	}

	private AttributeList find(String table, String id)
	{
		AxxIterator rows = (AxxIterator) engine.get(table);
		while (rows.hasNext())
		{
			Object[] n = rows.next_n(10);
			for (int i = 0; i < n.length; i++)
			{
				MOID m = (MOID) ((AttributeList) n[i]).getValue("Id");
				if (m.toString().equals(id) || id.equals(m.getObjectId().getId()))
				{
					return (AttributeList) n[i];
				}
			}
		}
		throw new IllegalArgumentException("no row " + id + " in " + table);
	}

	/** Display text; an iterator shows its elements (table rows a line each), an enum its choices when asked. */
	public static String show(Object v, boolean choices)
	{
		if (v instanceof Object[])
		{
			return java.util.Arrays.asList((Object[]) v).toString();
		}
		if (v instanceof AxxIterator)
		{
			List l = new ArrayList();
			while (((AxxIterator) v).hasNext())
			{
				l.addAll(java.util.Arrays.asList(((AxxIterator) v).next_n(10)));
			}
			if (!l.isEmpty() && l.get(0) instanceof AttributeList)
			{
				StringBuffer b = new StringBuffer();
				for (Iterator i = l.iterator(); i.hasNext();)
				{
					b.append(i.next()).append(i.hasNext() ? "\n" : "");
				}
				return b.toString();
			}
			return l.toString();
		}
		if (choices && (v instanceof AxxEnum || v instanceof AxxStringEnum || v instanceof AxxAttributeListEnum) && !choices(v).isEmpty())
		{
			return Host.show(v) + "   (choices:" + choiceText(v) + ")";
		}
		return Host.show(v);
	}

	private static String choiceText(Object e)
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
		h.out.println(engine.getModificationSummary().replaceAll("</tr>", "\n").replaceAll("</td>\\s*<td[^>]*>", ": ").replaceAll("<[^>]*>", "")
				.replaceAll("&nbsp;", " ").replaceAll("(?m)^(: )+", "").replaceAll("\\n\\s*\\n+", "\n").trim());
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
		if (stepwise())
		{
			h.out.println(engine.commit(new Feedback()) ? "committed" : "commit failed");
			return;
		}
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

	/** True when the model commits in steps (overrides commit with a multi-status feedback). */
	private boolean stepwise()
	{
		try
		{
			return engine.getModel().getClass().getMethod("commit", IMultiStatusFeedback.class).getDeclaringClass() != WFModel.class;
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Prints each step's row as it registers and progresses; on a failed step asks the user (the next input line). */
	class Feedback implements IMultiStatusFeedback
	{
		public void registerFeedback(MOID key, String[] text)
		{
			h.out.println(key.getObjectId() + ": " + text[0]);
		}

		public void updateFeedback(MOID key, FeedbackAttributes f)
		{
			int p = f.getProgress();
			h.out.println(key.getObjectId() + ": " + f.getOperation() + " (" + (p == -666 ? "error" : p == -66 ? "rolling back" : p + "%") + ")");
		}

		public int requestErrorHandling(MOID source, int code, String operation, String hint, Throwable cause, int options)
		{
			h.out.println("error: " + cause.getMessage() + "\nroll back, retry or continue?");
			try
			{
				String a = h.in == null ? null : h.in.readLine();
				a = a == null ? "" : a.trim();
				return a.startsWith("ret") ? BasicMultiStatusFeedback.RETRY : a.startsWith("c") ? BasicMultiStatusFeedback.CONTINUE : BasicMultiStatusFeedback.ROLLBACK;
			}
			catch (java.io.IOException e)
			{
				return BasicMultiStatusFeedback.ROLLBACK;
			}
		}
	}
}
