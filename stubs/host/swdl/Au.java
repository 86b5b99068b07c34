// Simulated VINES elements with radio-link AUs (data/au*.txt): the operations of their AuSoftware MO. A
// download moves AWAIT_DL, DL and DL_FINISHED to UPGRADE_SUCCESS, at the given times, and then every AU runs
// the new release (its old one becomes its rollback release); a rollback swaps them back.
package host.swdl;

import no.dravivio.common.val.AxxInteger;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MemoryServer;

class Au extends Element
{
	static final int IDLE = 2, INIT = 3, AWAIT_DL = 4, DL = 5, DL_FINISHED = 6, UPGRADE_SUCCESS = 7, UPGRADE_FAIL = 8;

	static void install(MemoryServer ms)
	{
		Au au = new Au();
		String sw = DEVICE + "AuSoftware";
		au.stepping(ms, sw);
		ms.operation(sw, "initNRDownload", (s, id, a) -> au.init(s, id, a));
		ms.operation(sw, "downloadNR", (s, id, a) -> {
			if (status(s, id) != INIT)
			{
				throw new IllegalStateException("No download initiated");
			}
			schedule(s, id, a);
			au.set(s, id, AWAIT_DL, 0);
			return null;
		});
		ms.operation(sw, "reschedule", (s, id, a) -> schedule(s, id, a));
		ms.operation(sw, "cancel", (s, id, a) -> {
			au.set(s, id, IDLE, 0);
			return null;
		});
		ms.operation(sw, "rollback", (s, id, a) -> {
			MOIDList aus = s.rows(ref(s, id, "AuSwInventory"));
			boolean any = false;
			for (int i = 0; i < aus.size(); i++)
			{
				Object running = s.value(aus.getMOID(i), "RunningNR");
				if (!"".equals(s.value(aus.getMOID(i), "RollbackNR")))
				{
					s.put(aus.getMOID(i), "RunningNR", s.value(aus.getMOID(i), "RollbackNR"));
					s.put(aus.getMOID(i), "RollbackNR", running);
					any = true;
				}
			}
			if (!any)
			{
				throw new IllegalStateException("No rollback release");
			}
			au.set(s, id, UPGRADE_SUCCESS, 100);
			return null;
		});
	}

	/** Checks the release (in the user's home on the server) and lists the AUs it goes to; or fails with an alarm. */
	private Object init(MemoryServer ms, MOID id, Object[] a) throws Exception
	{
		transfer(id, a[0], a[1], a[2], a[3], a[4], a[6]);
		MOID download = ref(ms, id, "AuCurrentDownload");
		MOID table = clear(ms, ref(ms, download, "AuResult"));
		try
		{
			fetch(id);
		}
		catch (Exception e)
		{
			alarm(ms, id, "AU software download failed: " + e.getMessage(), true);
			set(ms, id, UPGRADE_FAIL, 0);
			return null;
		}
		ms.put(download, "VersionNR", name((String) a[0]));
		MOIDList aus = ms.rows(ref(ms, id, "AuSwInventory"));
		for (int i = 0; i < aus.size(); i++)
		{
			AxxInteger index = (AxxInteger) ms.value(aus.getMOID(i), "AuIndex");
			AttributeList row = new AttributeList();
			row.add("AuIndex", index);
			row.add("TrafficInterruption", ms.value(new MOID("no.dravivio.im.vines.AU", "706:" + index, id.getResourceId()), "TrafficInterruption"));
			ms.addRow(table, null, row);
		}
		set(ms, id, INIT, 0);
		return null;
	}

	private static Object schedule(MemoryServer ms, MOID id, Object[] a)
	{
		ms.put(id, "DownloadTime", a[0]);
		ms.put(id, "ActivationTime", a[1]);
		return null;
	}

	void step(MemoryServer ms, MOID id) throws Exception
	{
		int s = status(ms, id);
		if (s == AWAIT_DL && reached(ms, id, "DownloadTime"))
		{
			try
			{
				fetch(id);
				status(ms, id, DL, 50);
			}
			catch (Exception e)
			{
				alarm(ms, id, "AU software download failed: " + e.getMessage(), false);
				status(ms, id, UPGRADE_FAIL, 0);
			}
		}
		else if (s == DL)
		{
			status(ms, id, DL_FINISHED, 100);
		}
		else if (s == DL_FINISHED && reached(ms, id, "ActivationTime"))
		{
			MOIDList aus = ms.rows(ref(ms, id, "AuSwInventory"));
			for (int i = 0; i < aus.size(); i++)
			{
				ms.put(aus.getMOID(i), "RollbackNR", ms.value(aus.getMOID(i), "RunningNR"));
				ms.put(aus.getMOID(i), "RunningNR", ms.value(ref(ms, id, "AuCurrentDownload"), "VersionNR"));
			}
			status(ms, id, UPGRADE_SUCCESS, 100);
		}
	}
}
