// Simulated VINES elements (data/vines*.txt): the operations of their Software, CDB and CliScript MOs. A
// download moves AWAITING_DOWNLOAD, DOWNLOADING, FLASHING (into the standby bank), AWAITING_ACTIVATION and
// ACTIVATING to COMPLETE, at the given times, and then runs the new release (running and standby swap).
package host.swdl;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import no.dravivio.common.val.AxxInteger;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MemoryServer;

class Vines extends Element
{
	// Software status
	static final int IDLE = 1, INIT = 2, AWAIT_DL = 3, DOWNLOADING = 4, FLASHING = 5, AWAIT_ACT = 6, ACTIVATING = 7,
			COMPLETE = 8, ROLLBACK = 9, NR_ALIGN = 10, FAILED = 11;
	// CDB status
	static final int CDB_DOWNLOADING = 3, CDB_UPLOADING = 4, CDB_RESTORING = 6, CDB_COMPLETE = 7, CDB_FAILED = 8;
	// CliScript status
	static final int SCRIPT_DOWNLOADING = 2, SCRIPT_DONE = 8, SCRIPT_FAILED = 11;

	static void install(MemoryServer ms)
	{
		Vines v = new Vines();
		String sw = DEVICE + "Software";
		v.stepping(ms, sw);
		v.stepping(ms, DEVICE + "CDB");
		v.stepping(ms, DEVICE + "CliScript");
		ms.operation(sw, "initNRDownload", (s, id, a) -> v.init(s, id, a));
		ms.operation(sw, "downloadNR", (s, id, a) -> {
			if (status(s, id) != INIT)
			{
				throw new IllegalStateException("No download initiated");
			}
			schedule(s, id, a);
			v.set(s, id, AWAIT_DL, 0);
			return null;
		});
		ms.operation(sw, "reschedule", (s, id, a) -> schedule(s, id, a));
		ms.operation(sw, "cancel", (s, id, a) -> {
			v.set(s, id, IDLE, 0);
			return null;
		});
		ms.operation(sw, "rollback", (s, id, a) -> {
			if ("".equals(s.value(id, "RollbackNR")))
			{
				throw new IllegalStateException("No rollback release");
			}
			v.set(s, id, ROLLBACK, 0);
			return null;
		});
		ms.operation(sw, "makeSystemRedundant", (s, id, a) -> {
			v.set(s, id, NR_ALIGN, 0);
			return null;
		});
		ms.operation(sw, "commitNR", (s, id, a) -> {
			if (((Long) s.value(id, "CommitTime")).longValue() == 0)
			{
				throw new IllegalStateException("No release to commit");
			}
			s.put(id, "CommitTime", Long.valueOf(0));
			return null;
		});
		ms.operation(sw, "readCommitTime", (s, id, a) -> s.value(id, "CommitTime"));
		ms.operation(DEVICE + "CDB", "configBackUp", (s, id, a) -> v.cdb(s, id, a, 1, CDB_UPLOADING));
		ms.operation(DEVICE + "CDB", "configRestore", (s, id, a) -> v.cdb(s, id, a, 2, CDB_DOWNLOADING));
		ms.operation(DEVICE + "CDB", "eraseCdbLimited", (s, id, a) -> {
			s.put(id, "Database", "minimal");
			s.put(id, "StatusTimestamp", new Date());
			return null;
		});
		ms.operation(DEVICE + "CliScript", "downloadScript", (s, id, a) -> {
			v.transfer(id, a[0], a[2], a[3], a[4], a[6], a[7]);
			v.set(s, id, SCRIPT_DOWNLOADING, 0);
			return null;
		});
	}

	/** Checks the release on the server and reports the slots it goes to (the Slot MOs); or fails with an alarm. */
	private Object init(MemoryServer ms, MOID id, Object[] a) throws Exception
	{
		transfer(id, a[0], a[1], a[2], a[3], a[4], a[6]);
		MOID download = ref(ms, id, "CurrentDownload");
		MOID table = clear(ms, ref(ms, download, "SlotResult"));
		try
		{
			ms.put(download, "TotalDownloadSize", new AxxInteger(fetch(id).length));
		}
		catch (Exception e)
		{
			alarm(ms, id, "Software download failed: " + e.getMessage(), true);
			set(ms, id, FAILED, 0);
			return null;
		}
		ms.put(download, "VersionNR", name((String) a[0]));
		MOIDList slots = ms.queryMBeans(new MOID("no.dravivio.im.vines.shelf.Slot", null, id.getResourceId()));
		for (int i = 0; i < slots.size(); i++)
		{
			AttributeList row = new AttributeList();
			row.add("SlotNo", new AxxInteger(Integer.parseInt(slots.getMOID(i).getObjectId().getId().substring(4))));
			row.add("TrafficInterruption", ms.value(slots.getMOID(i), "TrafficInterruption"));
			row.add("ProtectedWithSlot", ms.value(slots.getMOID(i), "ProtectedWithSlot"));
			ms.addRow(table, null, row);
		}
		set(ms, id, INIT, 0);
		return null;
	}

	/** downloadNR and reschedule: the download and activation times, and the commit time in minutes (a reschedule without one keeps it). */
	private static Object schedule(MemoryServer ms, MOID id, Object[] a)
	{
		ms.put(id, "DownloadTime", a[0]);
		ms.put(id, "ActivationTime", a[1]);
		if (a[2] != null || status(ms, id) == INIT)
		{
			ms.put(id, "NrCommitTime", a[2]);
		}
		return null;
	}

	private Object cdb(MemoryServer ms, MOID id, Object[] a, int operation, int status)
	{
		transfer(id, a[0], a[1], a[2], a[3], a[4], a[6]);
		MOID op = ref(ms, id, "CurrentCDBOperation");
		value(ms, op, "OperationType", operation);
		ms.put(op, "FileName", a[0]);
		set(ms, id, status, 0);
		return null;
	}

	void step(MemoryServer ms, MOID id) throws Exception
	{
		int s = status(ms, id);
		if (id.getClassname().endsWith("CliScript") && s == SCRIPT_DOWNLOADING)
		{
			try
			{
				fetch(id);
				status(ms, id, SCRIPT_DONE, 100);
			}
			catch (Exception e)
			{
				alarm(ms, id, "CLI script download failed: " + e.getMessage(), false);
				status(ms, id, SCRIPT_FAILED, 0);
			}
		}
		else if (id.getClassname().endsWith("CDB"))
		{
			stepCdb(ms, id, s);
		}
		else if (id.getClassname().endsWith("Software"))
		{
			stepSoftware(ms, id, s);
		}
	}

	private void stepSoftware(MemoryServer ms, MOID id, int s) throws Exception
	{
		if (s == AWAIT_DL && reached(ms, id, "DownloadTime"))
		{
			try
			{
				fetch(id);
				status(ms, id, DOWNLOADING, 50);
			}
			catch (Exception e)
			{
				alarm(ms, id, "Software download failed: " + e.getMessage(), false);
				status(ms, id, FAILED, 0);
			}
		}
		else if (s == DOWNLOADING)
		{
			ms.put(id, "StandbyNR", ms.value(ref(ms, id, "CurrentDownload"), "VersionNR"));
			status(ms, id, FLASHING, 100);
		}
		else if (s == FLASHING || s == AWAIT_ACT && reached(ms, id, "ActivationTime"))
		{
			status(ms, id, s + 1, 100);
		}
		else if (s == ACTIVATING)
		{
			Object running = ms.value(id, "RunningNR");
			ms.put(id, "RunningNR", ms.value(id, "StandbyNR"));
			ms.put(id, "StandbyNR", running);
			ms.put(id, "RollbackNR", running);
			Integer commit = (Integer) ms.value(id, "NrCommitTime");
			ms.put(id, "CommitTime", Long.valueOf(commit == null ? 0 : commit.intValue() > 0 ? System.currentTimeMillis() + commit.intValue() * 60000L : -1));
			status(ms, id, COMPLETE, 100);
		}
		else if (s == ROLLBACK)
		{
			Object running = ms.value(id, "RunningNR");
			ms.put(id, "RunningNR", ms.value(id, "RollbackNR"));
			ms.put(id, "RollbackNR", running);
			status(ms, id, COMPLETE, 100);
		}
		else if (s == NR_ALIGN)
		{
			ms.put(id, "StandbyNR", ms.value(id, "RunningNR"));
			status(ms, id, COMPLETE, 100);
		}
		else if (s == COMPLETE && ((Long) ms.value(id, "CommitTime")).longValue() > 0 && ((Long) ms.value(id, "CommitTime")).longValue() <= System.currentTimeMillis())
		{
			ms.put(id, "CommitTime", Long.valueOf(0));
		}
	}

	/** Backup puts the element's configuration database to the file; restore fetches it and activates it. */
	private void stepCdb(MemoryServer ms, MOID id, int s)
	{
		try
		{
			if (s == CDB_UPLOADING)
			{
				send(id, ((String) ms.value(id, "Database")).getBytes(StandardCharsets.UTF_8));
				ms.put(id, "LastBackUpTime", new Date());
				status(ms, id, CDB_COMPLETE, 100);
			}
			else if (s == CDB_DOWNLOADING)
			{
				ms.put(id, "Database", new String(fetch(id), StandardCharsets.UTF_8));
				status(ms, id, CDB_RESTORING, 50);
			}
			else if (s == CDB_RESTORING)
			{
				ms.put(id, "LastRestoreTime", new Date());
				status(ms, id, CDB_COMPLETE, 100);
			}
		}
		catch (Exception e)
		{
			alarm(ms, id, "CDB transfer failed: " + e.getMessage(), false);
			status(ms, id, CDB_FAILED, 0);
		}
	}
}
