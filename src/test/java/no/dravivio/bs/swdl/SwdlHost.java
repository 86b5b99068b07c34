package no.dravivio.bs.swdl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

/** A host for the tests: loads the data, polls every 150 ms instead of 12 s, and stops its polling when closed. */
class SwdlHost implements AutoCloseable
{
	final Host h;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int seen;

	SwdlHost(String... data) throws Exception
	{
		// Polling threads outlive a host, so any left by an earlier test are stopped before this
		// host's beans are made.
		stop(StatusPollingThread.getInstance());
		stop(AuStatusPollingThread.getInstance());
		h = new Host();
		h.out = new PrintStream(out, true);
		// The delay is set by reflection on the instances getInstance answers now, so they poll
		// every 150 ms.
		field(StatusPollingThread.getInstance(), "POLLING_DELAY").setLong(StatusPollingThread.getInstance(), 150);
		field(AuStatusPollingThread.getInstance(), "POLLING_DELAY").setLong(AuStatusPollingThread.getInstance(), 150);
		for (String d : data)
		{
			h.exec("load " + d);
		}
	}

	private static Field field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Ends a polling thread left by an earlier host: no more entries, and no instance for the next bean. */
	private static void stop(Thread t) throws Exception
	{
		if (t != null)
		{
			((Map) field(t, "pollingMap").get(t)).clear();
			t.getClass().getMethod("stopAllPolling").invoke(t);
		}
	}

	/** Runs the commands; answers what was printed since the last call. */
	synchronized String run(String... lines) throws Exception
	{
		for (String l : lines)
		{
			h.exec(l);
		}
		String s = out.toString();
		// seen counts all output so far. A run with no lines therefore answers only what
		// background threads printed since the last call.
		String r = s.substring(seen);
		seen = s.length();
		return r;
	}

	/** The statuses the listener received for the module, in order, repeats dropped. */
	static List<Integer> statuses(String out, String module)
	{
		List<Integer> l = new ArrayList<Integer>();
		Matcher m = Pattern.compile("REFRESH: " + module + " status (-?\\d+)").matcher(out);
		while (m.find())
		{
			Integer s = Integer.valueOf(m.group(1));
			// Only back-to-back repeats are dropped: 3, 3, 4, 3 gives [3, 4, 3].
			if (l.isEmpty() || !l.get(l.size() - 1).equals(s))
			{
				l.add(s);
			}
		}
		return l;
	}

	public void close() throws Exception
	{
		stop(StatusPollingThread.getInstance());
		stop(AuStatusPollingThread.getInstance());
		h.ms.shutdown();
	}
}
