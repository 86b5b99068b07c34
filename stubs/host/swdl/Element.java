// Simulated network elements for software download: what the VINES and AU elements share. An element moves
// one step each time it is polled (reads of an MO closer together than STEP_GAP ms are one poll), but not on
// the first poll after an operation set its state, so a poller sees every state. Transfers go through the
// SFTP service with the address, user and keys the operation was given. A failure raises an alarm.
package host.swdl;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MemoryServer;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.ssh.SFTP;

abstract class Element
{
	static final String DEVICE = "no.dravivio.im.vines.device.";
	static final long STEP_GAP = 100;
	private final Map polled = new HashMap();
	private final Set fresh = new HashSet();
	/** MO -> {file, address, port, user, host key, private key} of its current transfer */
	private final Map transfers = new HashMap();

	/** The clock and restart shared by both kinds of element. */
	static void install(MemoryServer ms)
	{
		ms.operation(DEVICE + "TimeProtocol", "get", (s, id, a) -> {
			s.put(id, "Time", new Date());
			return null;
		});
		ms.operation(DEVICE + "Device", "nodeRestart", (s, id, a) -> {
			s.put(id, "LastRestart", new Date());
			return null;
		});
	}

	/** Registers the MO's "get": a due poll takes one step. */
	void stepping(MemoryServer ms, String classname)
	{
		ms.operation(classname, "get", (s, id, a) -> {
			boolean due;
			synchronized (this)
			{
				long now = System.currentTimeMillis();
				Long last = (Long) polled.get(id);
				due = last == null || now - last.longValue() >= STEP_GAP;
				if (due)
				{
					polled.put(id, Long.valueOf(now));
					due = !fresh.remove(id);
				}
			}
			if (due)
			{
				step(s, id);
			}
			return null;
		});
	}

	/** Moves the MO one step on. */
	abstract void step(MemoryServer ms, MOID id) throws Exception;

	static int status(MemoryServer ms, MOID id)
	{
		return ((AxxEnum) ms.value(id, "Status")).value();
	}

	/** Sets the value of an enum attribute (its constraint stays). */
	static void value(MemoryServer ms, MOID id, String att, int value)
	{
		AxxEnum e = (AxxEnum) ((AxxEnum) ms.value(id, att)).clone();
		e.setValue(value);
		ms.put(id, att, e);
	}

	/** Sets status and progress as a step does. */
	static void status(MemoryServer ms, MOID id, int status, int progress)
	{
		value(ms, id, "Status", status);
		ms.put(id, "Progress", Integer.valueOf(progress));
		ms.put(id, "StatusTimestamp", new Date());
	}

	/** Sets status and progress as an operation does: the next poll sees them unchanged. */
	synchronized void set(MemoryServer ms, MOID id, int status, int progress)
	{
		status(ms, id, status, progress);
		fresh.add(id);
	}

	/** Raises the alarm: at once when a step fails (the poller reads its text), a moment later when an operation does. */
	static void alarm(MemoryServer ms, MOID id, String text, boolean later)
	{
		if (!later)
		{
			ms.notify(new AlarmNotification(id, "1.2.44", text));
			return;
		}
		Thread t = new Thread(() -> {
			try
			{
				Thread.sleep(500);
				ms.notify(new AlarmNotification(id, "1.2.44", text));
			}
			catch (InterruptedException e)
			{
				// the host is ending
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static MOID ref(MemoryServer ms, MOID id, String att)
	{
		return ((AttRef) ms.value(id, att)).getMoid();
	}

	/** Empties the table and answers it. */
	static MOID clear(MemoryServer ms, MOID table)
	{
		MOIDList old = ms.rows(table);
		for (int i = 0; i < old.size(); i++)
		{
			ms.remove(old.getMOID(i));
		}
		return table;
	}

	static boolean reached(MemoryServer ms, MOID id, String att)
	{
		Date d = (Date) ms.value(id, att);
		return d == null || d.getTime() <= System.currentTimeMillis();
	}

	static String name(String file)
	{
		return new File(file.replace("\\ ", " ")).getName();
	}

	/** Keeps the transfer's file, server and keys for the MO's later steps. */
	synchronized void transfer(MOID id, Object file, Object address, Object port, Object user, Object hostKey, Object privateKey)
	{
		transfers.put(id, new String[] {(String) file, String.valueOf(address), String.valueOf(port), (String) user, (String) hostKey, (String) privateKey});
	}

	/** Fetches the MO's transfer file from the server. */
	byte[] fetch(MOID id) throws Exception
	{
		String[] t;
		synchronized (this)
		{
			t = (String[]) transfers.get(id);
		}
		return SFTP.getInstance().get(t[1], Integer.parseInt(t[2]), t[4], t[3], t[5], t[0].replace("\\ ", " "));
	}

	/** Puts the data to the MO's transfer file on the server. */
	void send(MOID id, byte[] data) throws Exception
	{
		String[] t;
		synchronized (this)
		{
			t = (String[]) transfers.get(id);
		}
		SFTP.getInstance().put(t[1], Integer.parseInt(t[2]), t[4], t[3], t[5], t[0], data);
	}
}
