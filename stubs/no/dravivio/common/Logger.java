// Stand-in for the framework's logger: warnings and errors go to standard error; debug and info only when
// the system property "debug" is set.
package no.dravivio.common;

public class Logger
{
	private static final boolean DEBUG = System.getProperty("debug") != null;
	private final String name;

	private Logger(String name)
	{
		this.name = name;
	}

	/** The logger of the calling class. */
	public static Logger getLogger()
	{
		StackTraceElement[] st = new Throwable().getStackTrace();
		return new Logger(st.length > 1 ? st[1].getClassName() : "?");
	}

	public static Logger getLogger(Class c)
	{
		return new Logger(c.getName());
	}

	public boolean isDebugEnabled()
	{
		return DEBUG;
	}

	public void debug(String msg)
	{
		debug(msg, null);
	}

	public void debug(String msg, Throwable t)
	{
		if (DEBUG)
		{
			print("DEBUG", msg, t);
		}
	}

	public void debugWhere(String msg)
	{
		if (DEBUG)
		{
			StackTraceElement[] st = new Throwable().getStackTrace();
			print("DEBUG", (st.length > 1 ? st[1] + ": " : "") + msg, null);
		}
	}

	public void info(String msg)
	{
		debug(msg, null);
	}

	public void warn(String msg)
	{
		warn(msg, null);
	}

	public void warn(String msg, Throwable t)
	{
		print("WARN", msg, t);
	}

	public void error(String msg)
	{
		error(msg, null);
	}

	public void error(String msg, Throwable t)
	{
		print("ERROR", msg, t);
	}

	private void print(String level, String msg, Throwable t)
	{
		System.err.println(level + " " + name.substring(name.lastIndexOf('.') + 1) + ": " + msg + (t == null ? "" : " (" + t + ")"));
		if (t != null && DEBUG)
		{
			t.printStackTrace();
		}
	}
}
