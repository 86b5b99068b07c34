// The host's software download part: registers the SFTP service and the simulated elements' operations,
// creates SWDownload and AuSWDownload as the server creates a DefaultDynamicMBean (MBeanInfo, registration,
// which sets the resource, then onCreate), and offers a command per MBean operation ("sw-..." for SWDownload,
// "au-..." for AuSWDownload) that calls it through the server; status listeners print what they receive.
package host.swdl;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import host.Host;
import no.dravivio.bs.swdl.AuSWDownload;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.SWDownload;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.deploy.ComponentListImpl;
import no.dravivio.ssh.SFTP;

public class Commands
{
	public static final MOID SW = new MOID(SWDownload.class.getName(), "SWDownload", new RID("DBResource"));
	public static final MOID AU = new MOID(AuSWDownload.class.getName(), "AuSWDownload", new RID("DBResource"));
	private final Host h;
	/** per bean: the entries last listed, the data set of the last initDownload */
	private final Map entries = new HashMap();
	private final Map datasets = new HashMap();
	private final Map listeners = new HashMap();
	/** statuses the listeners received, in order */
	private final List statuses = new ArrayList();

	private Commands(Host h)
	{
		this.h = h;
	}

	public static void install(Host h)
	{
		h.ms.register(SFTP.MOID, SFTP.getInstance());
		Element.install(h.ms);
		Vines.install(h.ms);
		Au.install(h.ms);
		SWDownload sw = new SWDownload(new MBeanInfo(SWDownload.class.getName(), "Software download to VINES elements"));
		h.ms.register(SW, sw);
		sw.onCreate();
		AuSWDownload au = new AuSWDownload(new MBeanInfo(AuSWDownload.class.getName(), "Software download to the AUs of VINES elements"));
		h.ms.register(AU, au);
		au.onCreate();
		Commands c = new Commands(h);
		c.commands("sw", SW);
		c.commands("au", AU);
		h.command("sw-script", (x, a) -> {
			DownloadDataSet ds = new DownloadDataSet();
			ds.put(DownloadDataSet.MODULE, new DownloadModuleId(ne(a[1]), "CliScript", DownloadModuleId.SCRIPT, false));
			SoftwareEntry e = new SoftwareEntry();
			e.setLocation(a[2]);
			ds.put(DownloadDataSet.SOFTWARE, e);
			c.print("startDownload", c.call(SW, "startDownload", ds));
		});
		h.command("swdl-wait", (x, a) -> c.await(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 120));
		h.command("swdl-component", (x, a) -> {
			Component cmp = new Component(a[1]);
			for (int i = 2; i < a.length; i++)
			{
				cmp.setProperty(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
			}
			ComponentListImpl.deploy(cmp);
		});
	}

	/** An NE: a MOID, or the address of the NE's Equipment MO. */
	static MOID ne(String text)
	{
		return text.indexOf('/') > 0 ? Host.moid(text) : new MOID("no.dravivio.im.Equipment", "eq", new RID(text));
	}

	Object call(MOID bean, String op, Object... args) throws MBeanException
	{
		return h.ms.invoke(bean, op, args, null);
	}

	/** The module of the NE with that name, from getDownloadModuleIds. */
	DownloadModuleId module(MOID bean, String ne, String name) throws MBeanException
	{
		List l = (List) call(bean, "getDownloadModuleIds", ne(ne));
		for (int i = 0; l != null && i < l.size(); i++)
		{
			if (((DownloadModuleId) l.get(i)).getName().equals(name))
			{
				return (DownloadModuleId) l.get(i);
			}
		}
		throw new IllegalArgumentException("no module " + name + " for " + ne);
	}

	/** Name=type:value pairs from args[from] on, into the data set. */
	void values(DownloadDataSet ds, String[] a, int from) throws Exception
	{
		for (int i = from; i < a.length; i++)
		{
			ds.put(a[i].substring(0, a[i].indexOf('=')), h.value(a[i].substring(a[i].indexOf('=') + 1), null));
		}
	}

	private void commands(String p, MOID bean)
	{
		h.command(p + "-listen", (x, a) -> {
			Printer l = new Printer(p + " " + ne(a[1]).getResourceId());
			listeners.put(p + a[1], l);
			call(bean, "addStatusListener", ne(a[1]), l);
		});
		h.command(p + "-unlisten", (x, a) -> call(bean, "removeStatusListener", listeners.remove(p + a[1])));
		h.command(p + "-modules", (x, a) -> {
			List l = (List) call(bean, "getDownloadModuleIds", ne(a[1]));
			for (int i = 0; l != null && i < l.size(); i++)
			{
				DownloadModuleId m = (DownloadModuleId) l.get(i);
				print(m.getIndex() + " " + m.getName(), "type " + m.getType() + (m.canRestart() ? ", can restart" : ""));
			}
		});
		h.command(p + "-features", (x, a) -> {
			int f = ((Integer) call(bean, "getDownloadFeatures", ne(a[1]))).intValue();
			StringBuilder b = new StringBuilder(String.valueOf(f));
			Field[] fs = SWDownloadMBean.class.getFields();
			for (int i = 0; i < fs.length; i++)
			{
				if (fs[i].getName().startsWith("FEATURE_") && (f & fs[i].getInt(null)) != 0)
				{
					b.append(" ").append(fs[i].getName().substring(8));
				}
			}
			print("features", b);
		});
		h.command(p + "-nestatus", (x, a) -> print("NE status", show((SoftwareEntry) call(bean, "getNeStatusInfo", ne(a[1])))));
		h.command(p + "-fts", (x, a) -> print("file transfer", call(bean, "getFileTransferService", ne(a[1])) + ", type "
				+ call(bean, "getFileTransferServiceType", ne(a[1]))));
		h.command(p + "-netime", (x, a) -> print("NE time", call(bean, "getNeTime", ne(a[1]))));
		h.command(p + "-licensed", (x, a) -> print("licensed features", call(bean, "getLicensedFeatures", ne(a[1]))));
		h.command(p + "-software", (x, a) -> {
			List l = (List) call(bean, "getSoftwareEntries", module(bean, a[1], a[2]), Integer.valueOf(a[3]));
			entries.put(p, l);
			for (int i = 0; l != null && i < l.size(); i++)
			{
				SoftwareEntry e = (SoftwareEntry) l.get(i);
				print("#" + (i + 1), e.getName() + " " + e.getVersion() + " [" + e.getLocation() + "] type " + e.getType() + " status " + e.getStatusInt());
			}
		});
		h.command(p + "-initdl", (x, a) -> {
			SoftwareEntry e = (SoftwareEntry) ((List) entries.get(p)).get(Integer.parseInt(a[3]) - 1);
			DownloadDataSet ds = (DownloadDataSet) call(bean, "initDownload", module(bean, a[1], a[2]), e);
			datasets.put(p, ds);
			for (Iterator i = new TreeMap(ds).entrySet().iterator(); i.hasNext();)
			{
				Map.Entry v = (Map.Entry) i.next();
				print(" " + v.getKey(), v.getValue() instanceof SoftwareEntry ? show((SoftwareEntry) v.getValue())
						: v.getValue() instanceof DownloadModuleId ? ((DownloadModuleId) v.getValue()).getName() : v.getValue());
			}
		});
		h.command(p + "-startdl", (x, a) -> {
			DownloadDataSet ds = (DownloadDataSet) datasets.get(p);
			values(ds, a, 1);
			print("startDownload", call(bean, "startDownload", ds));
		});
		h.command(p + "-cancel", (x, a) -> print("cancelDownload", call(bean, "cancelDownload", module(bean, a[1], a[2]), null)));
		h.command(p + "-invoke", (x, a) -> {
			DownloadDataSet ds = new DownloadDataSet();
			ds.put(DownloadDataSet.MODULE, module(bean, a[1], a[2]));
			ds.put(DownloadDataSet.COMMAND_ID, Integer.valueOf(a[3]));
			values(ds, a, 4);
			print("invoke " + a[3], call(bean, "invoke", ds));
		});
		h.command(p + "-restart", (x, a) -> print("restart", call(bean, "restart", module(bean, a[1], a[2]))));
		h.command(p + "-startupload", (x, a) -> {
			DownloadDataSet ds = new DownloadDataSet();
			if (a.length > 3)
			{
				ds.put(DownloadDataSet.FILENAME, a[3]);
			}
			print("startUpload", call(bean, "startUpload", module(bean, a[1], a[2]), null, ds));
		});
	}

	void print(Object what, Object value)
	{
		synchronized (h.out)
		{
			h.out.println(what + ": " + (value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value));
		}
	}

	static String show(SoftwareEntry e)
	{
		return e == null ? "-" : (e.getModuleId() == null ? "" : e.getModuleId().getName() + " ") + "status " + e.getStatusInt()
				+ (e.getProgress() == SoftwareEntry.PROGRESS_IDLE ? "" : " (" + e.getProgress() + "%)") + " \"" + e.getAdditionalStatusInfo()
				+ "\" features " + e.getFeatures() + " " + e.getName();
	}

	/**
	 * Waits until the listeners receive the statuses ("14,7": 14, later 7), or the time is up; then 0.3 s
	 * more, for the poller to end its round (a command sent while it stops polling the entry races with it).
	 */
	void await(String wanted, int seconds) throws InterruptedException
	{
		String[] w = wanted.split(",");
		long end = System.currentTimeMillis() + seconds * 1000L;
		int found = 0;
		synchronized (statuses)
		{
			int next = statuses.size();
			while (true)
			{
				for (; next < statuses.size() && found < w.length; next++)
				{
					found += statuses.get(next).equals(Integer.valueOf(w[found])) ? 1 : 0;
				}
				if (found == w.length || System.currentTimeMillis() >= end)
				{
					break;
				}
				statuses.wait(Math.max(1, end - System.currentTimeMillis()));
			}
		}
		Thread.sleep(300);
		print("wait", found == w.length ? "status " + wanted : "no status " + wanted + " in " + seconds + " s");
	}

	/** A caller's status listener: prints each callback as it arrives. */
	class Printer implements IStatusFeedback
	{
		private final String tag;

		Printer(String tag)
		{
			this.tag = tag;
		}

		public void setStatusText(String text)
		{
			print("[" + tag + "] text", text);
		}

		public void setStatusText(String text, int level)
		{
			print("[" + tag + "] text", text + " (" + level + ")");
		}

		public void setStatusProgress(int progress)
		{
			print("[" + tag + "] progress", Integer.valueOf(progress));
		}

		public void setStatus(Object name, Object value)
		{
			print("[" + tag + "] " + name, value instanceof SoftwareEntry ? show((SoftwareEntry) value) : value);
			if (value instanceof SoftwareEntry)
			{
				synchronized (statuses)
				{
					statuses.add(Integer.valueOf(((SoftwareEntry) value).getStatusInt()));
					statuses.notifyAll();
				}
			}
		}
	}
}
