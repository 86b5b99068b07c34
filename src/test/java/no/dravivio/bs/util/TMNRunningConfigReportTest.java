/*
 * Drives a Host console through its command strings and checks the text that the
 * running-configuration report prints. The report helper points the host's output at a byte buffer
 * before any command runs, so the returned string holds everything printed from that point on,
 * ending with the report. Each test loads a data file, may add data source rows or managed objects
 * with more commands, and then looks for fixed substrings of the report.
 */
package no.dravivio.bs.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import host.Host;

class TMNRunningConfigReportTest
{
	/** Runs the commands on a new host and answers the report it prints. */
	static String report(String... lines) throws Exception
	{
		Host h = new Host();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Set before the first exec, so output from the commands and from the report lands in b.
		h.out = new PrintStream(b, true);
		for (String l : lines)
		{
			h.exec(l);
		}
		// Runs last, so the report sees all the data the earlier lines created.
		h.exec("report");
		return b.toString();
	}

	@Test
	void reportFollowsTheShippedData() throws Exception
	{
		String r = report("load data/tmn.txt");
		String[] sections = {"About", "System Status", "Licenses", "Database", "Users", "Active User Sessions", "DiscoveryConfig",
				"DiscoveryResults", "Domains", "Unmanaged NEs", "PMCollectConfig", "MediatorConfig"};
		int at = 0;
		for (String s : sections)
		{
			// Each search starts where the previous section was found, so the sections must appear
			// in this order, each as a heading line with a trailing space.
			at = r.indexOf("****************\n" + s + " \n", at);
			assertTrue(at >= 0, s);
		}
		assertTrue(r.contains("PostgreSQL   JDBCVersion : 4.2"));
		assertTrue(r.contains("kari                Operator                 Oslo,Bergen"));
		assertTrue(r.contains("admin               Administrator            No domain"));
		assertTrue(r.contains("S-1001                        127.0.0.1"));
		assertTrue(r.contains("Timeout : 3000 ms"));
		assertTrue(r.contains("oslo-sdh-1                    127.0.0.2      127.0.0.2      public"));
		assertTrue(r.contains("                127.0.0.22\n"));
		assertTrue(r.contains("Anonymous domain\n----------------\nLabel"));
		assertTrue(r.contains("Performance         "));
		assertTrue(r.contains("true      XML                 false          true           /usr/local/bin/notify"));
		// The Licenses heading is followed directly by the closing separator and the next
		// section's separator, so the section is empty.
		assertTrue(r.contains("Licenses \n****************\n\n****************"), "no licence manager, no licences");
	}

	@Test
	void sectionsFollowOtherData() throws Exception
	{
		String r = report("load data/tmn-small.txt");
		assertTrue(r.contains("No Users Defined"));
		assertTrue(r.contains("Empty\n----------------\nNo NEs."));
		assertTrue(r.contains("Database \n****************\n\n****************\nDatabase End"), "only File backends: none shown");
		assertTrue(r.contains("No entries"));
		assertTrue(r.contains("No monitors"));
		assertFalse(r.contains("SnmpGWConfig"));
	}

	@Test
	void firstNonFileBackendOnlyAndUnmanagedDomainsSkipped() throws Exception
	{
		String dbs = "row no.dravivio.coreim.sysmgt.DataSources/DataSources@DBResource - ";
		// Three DataSources rows in this order (file, Oracle, MySQL); the assertions below expect
		// only the first one whose backend is not file.
		String r = report("load data/tmn-small.txt", dbs + "StorageBackend=file JDBCVersion=1", dbs + "StorageBackend=Oracle JDBCVersion=3",
				dbs + "StorageBackend=MySQL JDBCVersion=4", "subclass no.dravivio.coreim.domain.UnmanagedDomain no.dravivio.coreim.domain.Domain",
				"mo no.dravivio.coreim.domain.UnmanagedDomain/Lab@DBResource");
		assertTrue(r.contains("Oracle   JDBCVersion : 3\n"));
		assertFalse(r.contains("MySQL"));
		// Limits the check to the Domains section, so "Lab" listed under Unmanaged NEs does not
		// count.
		String domains = r.substring(r.indexOf("Domains \n"), r.indexOf("End Domains"));
		assertFalse(domains.contains("Lab"));
		assertTrue(r.substring(r.indexOf("Unmanaged NEs")).contains("Lab\n----------------\nNo NEs."));
	}
}
