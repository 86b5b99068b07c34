/*
 * Drives AU software download against simulated AU elements by running host command lines through
 * a SwdlHost, then checks the printed output and the attribute values held by the host's MBean
 * server. Each test opens its own SwdlHost in try-with-resources, so polling threads and their
 * entries are stopped between tests. Entries are picked by their text through SWDownloadTest's
 * listing and entry helpers, and statuses reduces the REFRESH lines to distinct values. Files
 * placed under software/ are deleted in finally blocks, so a failed assertion leaves nothing
 * behind for the next test.
 */
package no.dravivio.bs.swdl;

import static no.dravivio.bs.swdl.SWDownloadTest.entry;
import static no.dravivio.bs.swdl.SWDownloadTest.listing;
import static no.dravivio.bs.swdl.SwdlHost.statuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.swdl.Commands;
import no.dravivio.bs.swdl.module.AuVINESNEModule;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/** AuSWDownload on the simulated AU elements (data/au.txt, data/au-3.txt), as the host joins them. */
class AuSWDownloadTest
{
	static final MOID AUSW = new MOID("no.dravivio.im.vines.device.AuSoftware/ausoftware@127.0.0.53");
	static final MOID AUSW3 = new MOID("no.dravivio.im.vines.device.AuSoftware/ausoftware@127.0.0.54");

	/** The running release of each AU, in inventory order. */
	static String running(SwdlHost s, String rid)
	{
		// Reads the rows of the inventory table for the address and appends each row's RunningNR
		// followed by a space, then trims the last space. For example, two rows give "A.zip
		// B.zip", and an empty table gives "".
		MOIDList rows = s.h.ms.rows(new MOID("no.dravivio.im.vines.device.AuSwInventory/ausoftware@" + rid));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < rows.size(); i++)
		{
			b.append(s.h.ms.value(rows.getMOID(i), "RunningNR")).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	void moduleFeaturesAndNeFacts() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/au.txt"))
		{
			// All six queries run in one call, so out holds their answers in command order; the
			// first assertion relies on the module line coming first.
			String out = s.run("au-modules 127.0.0.53", "au-features 127.0.0.53", "au-nestatus 127.0.0.53", "au-fts 127.0.0.53", "au-licensed 127.0.0.53", "au-netime 127.0.0.53");
			assertTrue(out.startsWith("0 Device: type 0, can restart\nfeatures: 128769 "), out);
			assertTrue(out.contains("NE status: status -1 \"\""));
			assertTrue(out.contains("file transfer: no.dravivio.ssh.SFTP/SFTP@DBResource, type 2\nlicensed features: []\nNE time: "));
		}
	}

	@Test
	void rollbackOfferedAndReportedAndAMissingReleaseFile() throws Exception
	{
		File f = new File("software/NR/CXP9010077_R9_Z99.zip");
		try (SwdlHost s = new SwdlHost("data/au.txt"))
		{
			// Clearing IMVersion and adding a third inventory row with an empty RollbackNR gives
			// an AU with no rollback release. The invoke below must still show rollback offered
			// (features 4097) and end with rollback completed.
			s.run("set no.dravivio.im.vines.device.NEInfo/neinfo@127.0.0.53 IMVersion=null:",
					"row no.dravivio.im.vines.device.AuSwInventory/ausoftware@127.0.0.53 - AuIndex=axxint:3 RunningNR=CXP9010077_R1_B01.zip RollbackNR=");
			String out = s.run("au-listen 127.0.0.53", "au-invoke 127.0.0.53 Device 4096", "swdl-wait 7 10");
			assertTrue(out.contains("Device status 0 \"Ready for download\" features 4097 "), "rollback offered while the last AU has none: " + out);
			assertTrue(out.contains("Device status 7 \"Rollback completed successfully."), out);
			// The one-byte release file exists only while au-software lists it, so the listed
			// entry points at a missing file and au-initdl must throw. The finally block deletes
			// the file if a failure comes before the next delete.
			Files.write(f.toPath(), new byte[] {1});
			String files = s.run("au-software 127.0.0.53 Device 1");
			f.delete();
			MBeanException e = assertThrows(MBeanException.class, () -> s.run("au-initdl 127.0.0.53 Device " + entry(files, "R9_Z99")));
			assertTrue(e.getMessage().startsWith("Failed to set up download: "), e.getMessage());
		}
		finally
		{
			f.delete();
		}
	}

	@Test
	void eachAusReleasesListed() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/au-3.txt"))
		{
			// au-3.txt holds inventory rows for several Radio Link NEs. Entries 1 to 5 are the
			// releases on each NE, and entries 6 and 7 are server files of type 11 with status -1.
			assertEquals("#1: CXP9010077_R1_B01 R-State B01 [Radio Link NE:1] type 20 status 1\n#2: CXP9010077_R1_A03 R-State A03 [Radio Link NE:1] type 20 status 0\n"
					+ "#3: CXP9010077_R1_B01 R-State B01 [Radio Link NE:2] type 20 status 1\n"
					+ "#4: CXP9010077_R1_A03 R-State A03 [Radio Link NE:4] type 20 status 1\n#5: CXP9010077_R1_A01 R-State A01 [Radio Link NE:4] type 20 status 0\n"
					+ "#6: CXP9010077_R1_B01 R1_B01 [NR/CXP9010077_R1_B01.zip] type 11 status -1\n#7: CXP9010077_R2_A02 R2_A02 [NR/CXP9010077_R2_A02.zip] type 11 status -1\n",
					listing(s.run("au-software 127.0.0.54 Device 1")));
		}
	}

	@Test
	void releaseDownloadedToTheAus() throws Exception
	{
		File copy = new File("software/home/127.0.0.1/NR/CXP9010077_R2_A02.zip");
		try (SwdlHost s = new SwdlHost("data/au.txt"))
		{
			String out = s.run("au-listen 127.0.0.53", "au-software 127.0.0.53 Device 1");
			String init = s.run("au-initdl 127.0.0.53 Device " + entry(out, "[NR/CXP9010077_R2_A02.zip]"));
			// Both AuIndex rows 1 and 2 of the AU must appear in the initiation output.
			assertTrue(init.contains("AuIndex=no.dravivio.im.vines.AU/706:1@127.0.0.53") && init.contains("AuIndex=no.dravivio.im.vines.AU/706:2@127.0.0.53"), init);
			assertTrue(copy.isFile(), "the image is copied into the SFTP user's home");
			out = s.run("au-startdl", "swdl-wait 7 10");
			// statuses drops repeats, so this checks the distinct Device status sequence ends 10,
			// 3, 12, 7.
			assertTrue(statuses(out, "Device").toString().endsWith("10, 3, 12, 7]"), out);
			assertTrue(out.contains("progress: 37\n") && out.contains("progress: 72\n"));
			assertTrue(out.contains("status 7 \"Software download completed successfully."), "a finished upgrade is reported finished");
			// After the download, every inventory row runs the new release.
			assertEquals("CXP9010077_R2_A02.zip CXP9010077_R2_A02.zip", running(s, "127.0.0.53"));
		}
		finally
		{
			copy.delete();
		}
	}

	@Test
	void commandsRollbackRescheduleCancel() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/au-3.txt"))
		{
			String out = s.run("au-listen 127.0.0.54", "au-software 127.0.0.54 Device 0");
			// The sleep lets a poll (150 ms delay set by SwdlHost) print the Ready status; s.run()
			// with no commands returns what arrived since the last call.
			Thread.sleep(300);
			assertTrue((out + s.run()).contains("Device status 0 \"Ready for download\" features 4097 "), "rollback offered");
			s.run("au-invoke 127.0.0.54 Device 4096", "swdl-wait 7 10");
			assertEquals("CXP9010077_R1_A03.zip CXP9010077_R1_B01.zip CXP9010077_R1_A01.zip", running(s, "127.0.0.54"), "the AU without a rollback release keeps its own");
			out = s.run("au-software 127.0.0.54 Device 1");
			// Starts the download scheduled for 2030 and waits for status 10. It then invokes 256
			// with download time in the past and activation in 2030, and waits for 12, the
			// awaiting-activation status asserted next.
			out = s.run("au-initdl 127.0.0.54 Device " + entry(out, "[NR/CXP9010077_R2_A02.zip]"), "au-startdl DownloadTime=date:2030-01-01T00:00", "swdl-wait 10 10",
					"au-invoke 127.0.0.54 Device 256 DownloadTime=date:2020-01-01T00:00 ActivationTime=date:2030-01-01T00:00", "swdl-wait 12 10");
			assertTrue(out.contains("\"Awaiting software activation. Scheduled to 2030/01/01 00:00:00 (NE Time)\""), out);
			// After invoke 1024, Status must read 2 and the running releases stay as they were
			// after the rollback.
			s.run("au-invoke 127.0.0.54 Device 1024");
			assertEquals(2, ((AxxEnum) s.h.ms.value(AUSW3, "Status")).value());
			assertEquals("CXP9010077_R1_A03.zip CXP9010077_R1_B01.zip CXP9010077_R1_A01.zip", running(s, "127.0.0.54"));
		}
	}

	@Test
	void restartRestartsTheNode() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/au.txt"))
		{
			// The restart answer is false, yet LastRestart must lie within 5 s of now.
			assertTrue(s.run("au-restart 127.0.0.53 Device").contains("restart: false\n"));
			Date last = (Date) s.h.ms.value(new MOID("no.dravivio.im.vines.device.Device/device@127.0.0.53"), "LastRestart");
			assertTrue(System.currentTimeMillis() - last.getTime() < 5000);
		}
	}

	@Test
	void auStatusesMapToEntryStatuses()
	{
		// au[i] is the expected entry status for AU status i. For example, AU status 3 gives 17
		// and status 7 gives 7, while 0 to 2 all give 0.
		int[] au = {0, 0, 0, 17, 10, 3, 12, 7, 2, 21, 22};
		for (int i = 0; i < au.length; i++)
		{
			assertEquals(au[i], AuVINESNEModule.swdlStatusToSoftwareEntryStatus(i), "AU " + i);
		}
	}

	@Test
	void pollingTimesAStallFromTheLastProgressChangeAndReportsItFailed() throws Exception
	{
		File copy = new File("software/home/127.0.0.1/NR/CXP9010077_R2_A02.zip");
		try (SwdlHost s = new SwdlHost("data/au.txt"))
		{
			String out = s.run("au-listen 127.0.0.53", "au-software 127.0.0.53 Device 1");
			s.run("au-initdl 127.0.0.53 Device " + entry(out, "[NR/CXP9010077_R2_A02.zip]"));
			// Takes the first DownloadModuleId for the equipment from the AU command bean and
			// polls a fresh entry with a 300 ms time-out. After 1 s of unchanged progress, the
			// entry must end at -3 and never reach 100.
			DownloadModuleId id = (DownloadModuleId) ((List) s.h.ms.invoke(Commands.AU, "getDownloadModuleIds", new Object[] {new MOID("no.dravivio.im.Equipment/eq@127.0.0.53")}, null)).get(0);
			AuStatusPollingThread t = AuStatusPollingThread.getInstance();
			t.addPolling(new SoftwareEntry(), id, 300);
			Thread.sleep(1000);
			out = s.run();
			assertTrue(out.contains("progress: -3\n") && !out.contains("progress: 100\n"), "a stalled entry ends failed, not finished: " + out);
			// Second round with a 2000 ms time-out: sleeps of 900 ms separate the progress
			// changes, so no stretch reaches 2 s. act lies two minutes ahead, so the download
			// halts at 12 until the 256 invoke with a past ActivationTime completes it.
			t.addPolling(new SoftwareEntry(), id, 2000);
			Thread.sleep(900);
			String act = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date(System.currentTimeMillis() + 120000));
			out = s.run("au-startdl ActivationTime=date:" + act, "swdl-wait 12 10");
			Thread.sleep(900);
			out += s.run("au-invoke 127.0.0.53 Device 256 ActivationTime=date:2020-01-01T00:00", "swdl-wait 7 10");
			assertFalse(out.contains("Progress timed out!"), "each stretch of unchanged progress is shorter than the 2 s allowed: " + out);
		}
		finally
		{
			copy.delete();
		}
	}
}
