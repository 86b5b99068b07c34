// Stand-in for the management server that loads these parts: creates the in-memory server, loads simulated
// content from data files (written in the same commands as typed here), creates the project's MBeans and
// engines as the server would, and reads commands from standard input. "help" lists the commands.
package host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.bs.util.TMNRunningConfigReport;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MemoryServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

public class Host
{
	/** A console command; args[0] is its name. */
	public interface Command
	{
		public void run(Host h, String[] args) throws Exception;
	}

	/** A value type of the data files, "type:text". */
	public interface ValueType
	{
		public Object parse(String text, RID rid) throws Exception;
	}

	public static final MOID REPORT = new MOID("no.dravivio.bs.util.TMNRunningConfigReport", "TMNRunningConfigReport", new RID("DBResource"));
	public final MemoryServer ms = new MemoryServer();
	public PrintStream out = System.out;
	private final Map commands = new TreeMap();
	private final Map types = new TreeMap();

	public Host()
	{
		ServiceLocator.getInstance().bind("ManagementServer", ms);
		ServiceLocator.getInstance().bind("RelationService", ms);
		TMNSystem sys = new TMNSystem(ms);
		ServiceLocator.getInstance().bind("SystemManagement", sys);
		ms.register(TMNSystem.MOID, sys);
		ms.register(REPORT, new TMNRunningConfigReport());
		dataCommands();
		Wizard.install(this);
		command("report", (h, a) -> out.print(ms.getAttribute(REPORT, "CurrentConfigReport")));
		host.sdh.Commands.install(this);
		host.swdl.Commands.install(this);
		host.esc.Commands.install(this);
	}

	public void command(String name, Command c)
	{
		commands.put(name, c);
	}

	public void valueType(String name, ValueType t)
	{
		types.put(name, t);
	}

	private void dataCommands()
	{
		command("load", (h, a) -> {
			try (BufferedReader r = new BufferedReader(new FileReader(a[1])))
			{
				run(r, false);
			}
		});
		command("mo", (h, a) -> ms.create(moid(a[1]), atts(a, 2, moid(a[1]).getResourceId())));
		command("table", (h, a) -> ms.createTable(moid(a[1])));
		command("row", (h, a) -> ms.addRow(moid(a[1]), a[2].equals("-") ? null : moid(a[2]), atts(a, 3, moid(a[1]).getResourceId())));
		command("rel", (h, a) -> ms.relate(a[1], moid(a[2]), moid(a[3])));
		command("feature", (h, a) -> ms.enableFeature(a[1]));
		command("subclass", (h, a) -> ms.subclass(a[1], a[2]));
		command("enum", (h, a) -> {
			AxxEnumConstraint c = new AxxEnumConstraint(a[2]);
			for (int i = 3; i < a.length; i++)
			{
				String[] p = a[i].split("=", 3);
				c.addValue(Integer.parseInt(p[0]), p[1], p[1], p.length > 2 ? p[2] : null);
			}
			AxxEnumConstraint.deploy(a[1].equals("*") ? null : new ContId(a[1]), c);
		});
		command("senum", (h, a) -> {
			AxxStringEnumConstraint c = new AxxStringEnumConstraint(a[2]);
			for (int i = 3; i < a.length; i++)
			{
				String[] p = a[i].split("=", 2);
				c.addValue(p[0], p[1], p[1]);
			}
			AxxStringEnumConstraint.deploy(a[1].equals("*") ? null : new ContId(a[1]), c);
		});
		command("get", (h, a) -> out.println(show(ms.getAttribute(moid(a[1]), a[2]))));
		command("set", (h, a) -> ms.setAttributes(moid(a[1]), atts(a, 2, moid(a[1]).getResourceId())));
		command("query", (h, a) -> {
			MOIDList l = ms.queryMBeans(moid(a[1]));
			for (int i = 0; i < l.size(); i++)
			{
				out.println(l.get(i));
			}
		});
		command("help", (h, a) -> out.println("commands: " + commands.keySet() + "\nvalues: text, \"quoted text\", type:value with type in " + types.keySet()));
		valueType("s", (t, r) -> t);
		valueType("i", (t, r) -> Integer.valueOf(t));
		valueType("l", (t, r) -> Long.valueOf(t));
		valueType("b", (t, r) -> Boolean.valueOf(t));
		valueType("axxint", (t, r) -> new AxxInteger(Long.parseLong(t)));
		valueType("date", (t, r) -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(t));
		valueType("moid", (t, r) -> moid(t));
		valueType("ref", (t, r) -> new AttRef(moid(t)));
		valueType("table", (t, r) -> new TableRef(moid(t)));
		valueType("moids", (t, r) -> {
			MOIDList l = new MOIDList();
			for (String m : t.split(","))
			{
				l.add(moid(m));
			}
			return l;
		});
		valueType("enum", (t, r) -> {
			String[] p = t.split(":", 2);
			return new AxxEnum(Integer.parseInt(p[1]), p[0], new ContId(r.getId()));
		});
		valueType("senum", (t, r) -> {
			String[] p = t.split(":", 2);
			return new AxxStringEnum(p[1], p[0], new ContId(r.getId()));
		});
		valueType("null", (t, r) -> null);
	}

	/** "class/oid@rid"; an oid of "*" is the wildcard. */
	public static MOID moid(String text)
	{
		return new MOID(text);
	}

	/** Name=value pairs from args[from] on. */
	public AttributeList atts(String[] args, int from, RID rid) throws Exception
	{
		AttributeList l = new AttributeList();
		for (int i = from; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			l.add(args[i].substring(0, eq), value(args[i].substring(eq + 1), rid));
		}
		return l;
	}

	/** A typed value: "type:text" for a known type, else the text itself. */
	public Object value(String text, RID rid) throws Exception
	{
		int c = text.indexOf(':');
		ValueType t = c > 0 ? (ValueType) types.get(text.substring(0, c)) : null;
		return t == null ? text : t.parse(text.substring(c + 1), rid);
	}

	/** Display text of a value. */
	public static String show(Object v)
	{
		if (v instanceof AxxEnum)
		{
			return ((AxxEnum) v).value() + " " + ((AxxEnum) v).getLabel();
		}
		if (v instanceof AxxStringEnum)
		{
			return ((AxxStringEnum) v).value() + " " + ((AxxStringEnum) v).getLabel();
		}
		if (v instanceof AxxAttributeListEnum)
		{
			return ((AxxAttributeListEnum) v).value() + " " + ((AxxAttributeListEnum) v).getLabel();
		}
		return String.valueOf(v);
	}

	/** Splits a line into words; double quotes keep spaces. */
	public static String[] split(String line)
	{
		List l = new ArrayList();
		StringBuilder b = null;
		boolean q = false;
		for (int i = 0; i < line.length(); i++)
		{
			char ch = line.charAt(i);
			if (ch == '"')
			{
				q = !q;
				b = b == null ? new StringBuilder() : b;
			}
			else if (Character.isWhitespace(ch) && !q)
			{
				if (b != null)
				{
					l.add(b.toString());
				}
				b = null;
			}
			else
			{
				b = b == null ? new StringBuilder() : b;
				b.append(ch);
			}
		}
		if (b != null)
		{
			l.add(b.toString());
		}
		return (String[]) l.toArray(new String[l.size()]);
	}

	/** Runs one line; false on "quit". */
	public boolean exec(String line) throws Exception
	{
		String[] a = split(line);
		if (a.length == 0 || a[0].startsWith("#"))
		{
			return true;
		}
		if (a[0].equals("quit") || a[0].equals("exit"))
		{
			return false;
		}
		Command c = (Command) commands.get(a[0]);
		if (c == null)
		{
			throw new IllegalArgumentException("unknown command " + a[0] + " (help lists them)");
		}
		c.run(this, a);
		return true;
	}

	/** The reader whose lines run now: a command may read the next line as the user's answer. */
	public BufferedReader in;

	/** Runs the lines of a reader; typed input reports errors and goes on, a data file stops at the first. */
	public void run(BufferedReader r, boolean interactive) throws Exception
	{
		BufferedReader outer = in;
		in = r;
		try
		{
			lines(r, interactive);
		}
		finally
		{
			in = outer;
		}
	}

	private void lines(BufferedReader r, boolean interactive) throws Exception
	{
		String line;
		int n = 0;
		while ((line = r.readLine()) != null)
		{
			n++;
			try
			{
				if (!exec(line))
				{
					return;
				}
			}
			catch (Exception e)
			{
				if (!interactive)
				{
					throw new IllegalArgumentException("line " + n + ": " + line + ": " + e, e);
				}
				out.println("error: " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		Host h = new Host();
		for (int i = 0; i < args.length; i++)
		{
			h.exec("load " + args[i]);
		}
		h.run(new BufferedReader(new InputStreamReader(System.in)), true);
	}
}
