/*
 * Drives software and CDB download against simulated VINES elements through SwdlHost command
 * lines, asserting on printed output and MBean attributes. It also supplies the listing and entry
 * helpers that the AU tests import. The tests cover several areas: module and feature queries;
 * bank and server listings; downloads with their status sequences; scheduled, commit, align,
 * rollback, cancel and erase commands; CDB backup and restore; CLI scripts; status mapping tables;
 * and stall detection in the status polling thread. Every test opens its own host, and files it
 * creates are deleted in finally blocks.
 */
package no.dravivio.bs.swdl;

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
import no.dravivio.bs.swdl.module.VINESNEModule;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

/** SWDownload on the simulated VINES elements (data/vines.txt, data/vines-sp110.txt), as the host joins them. */
class SWDownloadTest
{
	static final MOID SW = new MOID("no.dravivio.im.vines.device.Software/software@127.0.0.51");
	static final MOID SP110_SW = new MOID("no.dravivio.im.vines.device.Software/software@127.0.0.52");

	/** The listed entries ("#n: ..." lines) of the output. */
	static String listing(String out)
	{
		// Keeps only the lines starting with "#", each ended by a newline; output without such
		// lines gives "".
		StringBuilder b = new StringBuilder();
		for (String l : out.split("\n"))
		{
			if (l.startsWith("#"))
			{
				b.append(l).append('\n');
			}
		}
		return b.toString();
	}

	/** The number of the listed entry that holds the text. */
	static int entry(String out, String text)
	{
		// Scans the listed lines for the first that contains the text and parses the digits
		// between "#" and the first colon, so "#5: CXP..." gives 5. If no line matches, it throws
		// AssertionError with the whole output, failing the test.
		for (String l : listing(out).split("\n"))
		{
			if (l.contains(text))
			{
				return Integer.parseInt(l.substring(1, l.indexOf(':')));
			}
		}
		throw new AssertionError(text + " not listed: " + out);
	}

	@Test
	void modulesFeaturesAndNeFacts() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			// Before sw-modules has run, the features answer is 0, as the message states.
			assertTrue(s.run("sw-features 127.0.0.51").contains("features: 0\n"), "an NE is known once its modules were asked for");
			String out = s.run("sw-modules 127.0.0.51", "sw-features 127.0.0.51", "sw-nestatus 127.0.0.51", "sw-fts 127.0.0.51", "sw-licensed 127.0.0.51",
					"sw-netime 127.0.0.51");
			assertTrue(out.contains("0 Device: type 0, can restart\n1 Configuration: type 5\n"), out);
			assertTrue(out.contains("features: 128769 CAN_RESTART RESCHEDULE_DOWNLOAD RESCHEDULE_ACTIVATION CANCEL ROLLBACK NR_ALIGN ERASE_CDB NR_COMMIT RESCHEDULE_COMMIT\n"));
			assertTrue(out.contains("NE status: status -1 \"\""));
			assertTrue(out.contains("file transfer: no.dravivio.ssh.SFTP/SFTP@DBResource, type 2\n"));
			assertTrue(out.contains("licensed features: []\n"));
			// The 19 characters after the 9-character "NE time: " prefix must parse as yyyy-MM-dd
			// HH:mm:ss and lie within 5 s of the clock.
			String time = out.substring(out.indexOf("NE time: ") + 9, out.indexOf("NE time: ") + 28);
			assertTrue(Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() - System.currentTimeMillis()) < 5000, time);
		}
	}

	@Test
	void noImVersionNorTransferModeConfigured() throws Exception
	{
		// Writes a config for VINES-M12T whose Transfer element is empty, then switches the
		// equipment to that type so the module reads it. Both the config and the backup file are
		// deleted in finally.
		File cfg = new File("../res/config/swdl/VINES-M12T.software.xml");
		File f = new File("software/CFG/test-nomode.VINES-M12T.cdb");
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			Files.writeString(cfg.toPath(), "<swdl><module>VINESNEModule</module><SW><Device><partnumber>9010021</partnumber></Device><Transfer/></SW></swdl>");
			s.run("set no.dravivio.im.Equipment/eq@127.0.0.51 EquipmentType=VINES-M12T", "set no.dravivio.im.vines.device.NEInfo/neinfo@127.0.0.51 IMVersion=null:");
			String out = s.run("sw-listen 127.0.0.51", "sw-invoke 127.0.0.51 Device 4096", "swdl-wait 14,7 10");
			assertTrue(out.contains("Device status 7 \"Rollback completed successfully."), out);
			out = s.run("sw-startupload 127.0.0.51 Configuration test-nomode", "swdl-wait 7 10");
			// The backup still completes and writes its .cdb file, showing that an empty transfer
			// section counts as no mode.
			assertTrue(out.contains("status 7 (100%) \"CDB backup completed successfully. ("), "a transfer section without a mode is no mode: " + out);
			assertTrue(f.isFile());
		}
		finally
		{
			cfg.delete();
			f.delete();
		}
	}

	@Test
	void bankAndServerSoftwareListed() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			// Device 0 lists the banks on the equipment. Device 1 lists server files, restricted
			// to this element's part number, so CXP9010055 must not appear.
			assertEquals("#1: CXP9010021_R4_B12 R-State B12 [On equipment] type 18 status 1\n"
					+ "#2: CXP9010021_R4_B12 R-State B12 [On equipment] type 19 status 15\n"
					+ "#3: CXP9010021_R3_A07 R-State A07 [On equipment] type 17 status 14\n", listing(s.run("sw-software 127.0.0.51 Device 0")));
			String files = listing(s.run("sw-software 127.0.0.51 Device 1"));
			assertTrue(files.contains("#4: CXP9010021_R4_B12 R4_B12 [NR/CXP9010021_R4_B12.zip] type 11 status -1\n"
					+ "#5: CXP9010021_R5_C03 R5_C03 [NR/CXP9010021_R5_C03.zip] type 11 status -1\n"), files);
			assertFalse(files.contains("CXP9010055"), "another part number's release");
			// The single Configuration entry has an empty R-State, hence the two spaces.
			assertEquals("#1: Configuration  [On equipment] type 10 status 1\n", listing(s.run("sw-software 127.0.0.51 Configuration 0")));
		}
	}

	@Test
	void releaseDownloadedFromTheServerAndRun() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			// Entry 5 is the CXP9010021_R5_C03 server file listed in bankAndServerSoftwareListed.
			// Initiation must report size 154 and three slots.
			String init = s.run("sw-listen 127.0.0.51", "sw-software 127.0.0.51 Device 1", "sw-initdl 127.0.0.51 Device 5");
			assertTrue(init.contains(" DownloadSize: 154\n"), init);
			// Splitting on the text and subtracting one counts its occurrences; for example, three
			// occurrences give four pieces.
			assertEquals(3, init.split("SlotNo=no.dravivio.im.vines.shelf.Slot/161:").length - 1);
			assertFalse(init.contains("NrCommitTime"), "IM 1.0 has no commit");
			String out = s.run("sw-startdl", "swdl-wait 7 10");
			// statuses drops repeats, so this checks the distinct Device status sequence ending in
			// 7.
			assertTrue(statuses(out, "Device").toString().endsWith("10, 3, 4, 12, 13, 7]"), out);
			assertTrue(out.contains("progress: 37\n") && out.contains("progress: 80\n"), "progress reaches the listeners");
			assertTrue(out.contains("status 7 \"Software download completed successfully."));
			assertEquals("CXP9010021_R5_C03.zip", s.h.ms.value(SW, "RunningNR"));
			// After the download, the new release is entry 1 of type 18, and the former one now
			// shows as type 19.
			assertTrue(listing(s.run("sw-software 127.0.0.51 Device 0")).startsWith("#1: CXP9010021_R5_C03 R-State C03 [On equipment] type 18 status 1\n"
					+ "#2: CXP9010021_R4_B12 R-State B12 [On equipment] type 19 status 16\n#3: CXP9010021_R4_B12 R-State B12 [On equipment] type 17 status 14\n"));
		}
	}

	@Test
	void commandsRescheduleCommitAlignRollbackCancelErase() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/vines-sp110.txt"))
		{
			// Unlike the IM 1.0 element, the SP110 is initiated with two slots and reports
			// NrCommitTime 60.
			String init = s.run("sw-listen 127.0.0.52", "sw-software 127.0.0.52 Device 1", "sw-initdl 127.0.0.52 Device 3");
			assertEquals(2, init.split("SlotNo=").length - 1, "an SP110 is initiated with two slots");
			assertTrue(init.contains(" NrCommitTime: 60\n"));
			// Waits for 10 while the download is scheduled for 2030. It then moves both times into
			// the past with invoke 256 and waits for 20, which must show an auto commit awaited at
			// 95%.
			String out = s.run("sw-startdl DownloadTime=date:2030-01-01T00:00", "swdl-wait 10 10",
					"sw-invoke 127.0.0.52 Device 256 DownloadTime=date:2020-01-01T00:00 ActivationTime=date:2020-01-01T00:00", "swdl-wait 20 10");
			assertTrue(out.contains("\"Awaiting software download. Scheduled to 2030/01/01 00:00:00 (NE Time)\""), out);
			assertTrue(out.contains("status 20 (95%) \"Awaiting NR commit. Auto commit scheduled to "), out);
			// Each invoke below is followed by a wait that ends at 7 (after 19 or 14 where
			// listed). Afterwards, 32768 leaves CommitTime at 0, 8192 makes StandbyNR R2_A04, and
			// 4096 brings RunningNR back to R2_A01.
			s.run("sw-invoke 127.0.0.52 Device 32768", "swdl-wait 7 10");
			assertEquals(0L, s.h.ms.value(SP110_SW, "CommitTime"));
			s.run("sw-invoke 127.0.0.52 Device 8192", "swdl-wait 19,7 10");
			assertEquals("CXP9010055_R2_A04.zip", s.h.ms.value(SP110_SW, "StandbyNR"));
			s.run("sw-invoke 127.0.0.52 Device 4096", "swdl-wait 14,7 10");
			assertEquals("CXP9010055_R2_A01.zip", s.h.ms.value(SP110_SW, "RunningNR"));
			out = s.run("sw-software 127.0.0.52 Device 1");
			// Initiates the now-standby release, schedules it for 2030 and cancels; Status must
			// then read 1.
			s.run("sw-initdl 127.0.0.52 Device " + entry(out, "[NR/CXP9010055_R2_A04.zip]"), "sw-startdl DownloadTime=date:2030-01-01T00:00", "swdl-wait 10 10",
					"sw-cancel 127.0.0.52 Device");
			assertEquals(1, ((AxxEnum) s.h.ms.value(SP110_SW, "Status")).value());
			assertTrue(s.run("sw-invoke 127.0.0.52 Device 2048").contains("invoke 2048: false\n"));
			// Invoke 16384 on Configuration must leave the CDB Database attribute at "minimal".
			s.run("sw-invoke 127.0.0.52 Configuration 16384");
			assertEquals("minimal", s.h.ms.value(new MOID("no.dravivio.im.vines.device.CDB/cdb@127.0.0.52"), "Database"));
		}
	}

	@Test
	void cdbBackedUpToAFileAndRestoredFromIt() throws Exception
	{
		MOID cdb = new MOID("no.dravivio.im.vines.device.CDB/cdb@127.0.0.51");
		// test-backup is the name given to sw-startupload below; finally removes the file even if
		// an assertion fails.
		File f = new File("software/CFG/test-backup.VINES_M12.cdb");
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			String out = s.run("sw-listen 127.0.0.51", "sw-startupload 127.0.0.51 Configuration test-backup", "swdl-wait 7 10");
			assertTrue(out.contains("status 7 (100%) \"CDB backup completed successfully. ("), out);
			// The backup file holds the CDB Database text. After Database is changed, restoring
			// that file must bring the same text back.
			assertEquals("hostname oslo-m12-1; vlan 10 mgmt; ntp 127.0.0.1", Files.readString(f.toPath()));
			out = s.run("set " + cdb + " Database=changed", "sw-software 127.0.0.51 Configuration 1");
			out = s.run("sw-initdl 127.0.0.51 Configuration " + entry(out, "test-backup"), "sw-startdl", "swdl-wait 7 10");
			// The distinct Configuration status sequence of the restore must end 3, 13, 7.
			assertTrue(statuses(out, "Configuration").toString().endsWith("3, 13, 7]"), out);
			assertEquals("hostname oslo-m12-1; vlan 10 mgmt; ntp 127.0.0.1", s.h.ms.value(cdb, "Database"));
		}
		finally
		{
			f.delete();
		}
	}

	@Test
	void restartRestartsTheNode() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			assertTrue(s.run("sw-restart 127.0.0.51 Device").contains("restart: false\n"), "the MBean always answers false");
			Date last = (Date) s.h.ms.value(new MOID("no.dravivio.im.vines.device.Device/device@127.0.0.51"), "LastRestart");
			assertTrue(System.currentTimeMillis() - last.getTime() < 5000);
		}
	}

	@Test
	void cliScriptDownloadedOrReportedFailed() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			String out = s.run("sw-listen 127.0.0.51", "sw-script 127.0.0.51 SRT/setup.cli", "swdl-wait 7 10");
			assertTrue(out.contains("CliScript status 7 (100%) \"CLI Script file download compleleted successfully\""), out);
			// A script path that does not exist ends at status 2, still reported at 100%.
			out = s.run("sw-script 127.0.0.51 SRT/missing.cli", "swdl-wait 2 10");
			assertTrue(out.contains("CliScript status 2 (100%) \"CLI Script file download failed\""), out);
		}
	}

	@Test
	void elementStatusesMapToEntryStatuses()
	{
		// sw[i] is the expected entry status for software status i, and cdb[i] the same for CDB
		// status i. For example, software status 2 gives 17 and CDB status 4 gives 8.
		int[] sw = {0, 0, 17, 10, 3, 4, 12, 13, 7, 14, 19, 2, 20};
		for (int i = 0; i < sw.length; i++)
		{
			assertEquals(sw[i], VINESNEModule.swdlStatusToSoftwareEntryStatus(i), "software " + i);
		}
		int[] cdb = {0, 0, 10, 3, 8, 12, 13, 7, 2};
		for (int i = 0; i < cdb.length; i++)
		{
			assertEquals(cdb[i], VINESNEModule.cdbStatusToSoftwareEntryStatus(i), "cdb " + i);
		}
	}

	@Test
	void banksFollowTheActiveControllerAndTheRunningRelease() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/vines-sp110.txt"))
		{
			String out = s.run("sw-listen 127.0.0.52", "sw-software 127.0.0.52 Device 0");
			// The running release shows as type 19 status 1 and the differing standby as type 18
			// status 16, with no rollback entry listed.
			assertEquals("#1: CXP9010055_R2_A01 R-State A01 [On equipment] type 19 status 1\n#2: CXP9010055_R1_C02 R-State C02 [On equipment] type 18 status 16\n",
					listing(out), "SC2 active; the standby differs; no rollback release");
			Thread.sleep(300);
			// The first poll must report features 8193, meaning align is offered and rollback is
			// not.
			assertTrue((out + s.run()).contains("Device status 0 \"Ready for download\" features 8193 "), "align offered, rollback not");
		}
	}

	@Test
	void failuresReachTheCallerWithTheElementsAlarm() throws Exception
	{
		File f = new File("software/NR/CXP9010021_R9_Z99.zip");
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			// The file exists only while the listing runs, so initiation fails. The message must
			// join the initiation failure with the element's own failure text, and Status reads 11
			// afterwards.
			Files.write(f.toPath(), new byte[] {1});
			String out = s.run("sw-software 127.0.0.51 Device 1");
			f.delete();
			MBeanException e = assertThrows(MBeanException.class, () -> s.run("sw-initdl 127.0.0.51 Device " + entry(out, "R9_Z99")));
			assertEquals("Unable to initiate download of CXP9010021_R9_Z99 - ICS R9_Z99\nSoftware download failed: No such file: NR/CXP9010021_R9_Z99.zip",
					e.getMessage());
			assertEquals(11, ((AxxEnum) s.h.ms.value(SW, "Status")).value());
			// An equipment of UNKNOWN type has no configuration, so sw-modules prints nothing and
			// features are 0.
			s.run("mo no.dravivio.im.Equipment/eq@127.0.0.59 EquipmentType=UNKNOWN");
			assertEquals("features: 0\n", s.run("sw-modules 127.0.0.59", "sw-features 127.0.0.59"), "no configuration, no module");
		}
		finally
		{
			f.delete();
		}
	}

	@Test
	void pollingEndsAnEntryWhoseProgressStalls() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			s.run("sw-listen 127.0.0.51", "sw-software 127.0.0.51 Device 1", "sw-initdl 127.0.0.51 Device 5");
			StatusPollingThread t = StatusPollingThread.getInstance();
			SoftwareEntry e = new SoftwareEntry();
			// stopPolling on the fresh entry runs before it is added. With a 300 ms time-out and 1
			// s of unchanged progress, the output must show the time-out text and progress -3, and
			// never 100.
			t.stopPolling(e);
			DownloadModuleId id = (DownloadModuleId) ((List) s.h.ms.invoke(Commands.SW, "getDownloadModuleIds", new Object[] {new MOID("no.dravivio.im.Equipment/eq@127.0.0.51")}, null)).get(0);
			t.addPolling(e, id, 300);
			Thread.sleep(1000);
			String out = s.run();
			assertTrue(out.contains("text: Progress timed out!\n") && out.contains("progress: -3\n") && !out.contains("progress: 100\n"), out);
		}
	}

	@Test
	void pollingTimesAStallFromTheLastProgressChange() throws Exception
	{
		try (SwdlHost s = new SwdlHost("data/vines.txt"))
		{
			s.run("sw-listen 127.0.0.51", "sw-software 127.0.0.51 Device 1", "sw-initdl 127.0.0.51 Device 5");
			DownloadModuleId id = (DownloadModuleId) ((List) s.h.ms.invoke(Commands.SW, "getDownloadModuleIds", new Object[] {new MOID("no.dravivio.im.Equipment/eq@127.0.0.51")}, null)).get(0);
			// A 2000 ms time-out on a fresh entry. The 900 ms sleeps between progress changes keep
			// each unchanged stretch under 2 s, and act lies two minutes ahead so the download
			// halts at 12 until the 256 invoke.
			StatusPollingThread.getInstance().addPolling(new SoftwareEntry(), id, 2000);
			Thread.sleep(900);
			String act = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date(System.currentTimeMillis() + 120000));
			String out = s.run("sw-startdl ActivationTime=date:" + act, "swdl-wait 12 10");
			Thread.sleep(900);
			out += s.run("sw-invoke 127.0.0.51 Device 256 ActivationTime=date:2020-01-01T00:00", "swdl-wait 7 10");
			assertFalse(out.contains("Progress timed out!"), "each stretch of unchanged progress is shorter than the 2 s allowed: " + out);
		}
	}
}
