/*
 * Exercises the UNI task on the esc.txt element. page opens a new wizard, names the UNI drammen-1,
 * picks a port and untagged VLAN 100, and then runs any further lines in order. The tests read
 * page states and error attributes from the engine, and after a commit they read the MOs the
 * commit wrote. UNI is the MO that a commit on port 1.3.4 creates, and dispositions reads its
 * single-L2CP table back as enum values in row order. JUnit creates an instance per test, so each
 * test has its own host.
 */
package no.dravivio.bs.esc;

import static no.dravivio.bs.esc.EscHost.ES;
import static no.dravivio.bs.esc.EscHost.NE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/** The UNI task of the Ethernet service wizard on the shipped element. */
class UniFlowTest
{
	static final String UNI = ES + "UNI/uni:1.3.4@127.0.0.4";

	final EscHost e;

	UniFlowTest() throws Exception
	{
		e = new EscHost("data/esc.txt");
	}

	String page(String port, String... more) throws Exception
	{
		// List.of returns an immutable list, so it is copied into an ArrayList before the extra
		// lines are appended.
		List l = new ArrayList(List.of("wizard esc " + NE, "wizard goto CREATE_UNI", "wizard set UniName drammen-1", "wizard set UniPort " + port,
				"wizard set UniUntaggedVlan 100"));
		l.addAll(List.of(more));
		return e.run((String[]) l.toArray(new String[0]));
	}

	/**
	 * Gives one int per row of the UNI's single-L2CP table, in the order that rows returns them.
	 */
	int[] dispositions() throws Exception
	{
		MOIDList rows = e.rows(UNI, "Layer2ControlProtocolUNISingle");
		int[] d = new int[rows.size()];
		for (int i = 0; i < d.length; i++)
		{
			d[i] = ((AxxEnum) e.h.ms.value(rows.getMOID(i), "Disposition")).value();
		}
		return d;
	}

	@Test
	void uniIsSummarisedAndCreatedThenItsNameIsDuplicated() throws Exception
	{
		// Row :03 is set by the name Peer and row :09 by the value 5. The summary then shows LACP
		// as Peer and LLDP as forwarded unchanged.
		String s = page("1.3.4", "wizard set UniBundling 3", "wizard set UniDefaultPortPriority 3", "wizard goto CREATE_UNI_L2CP",
				"wizard goto CREATE_UNI_L2CP_SINGLE", "wizard edit UNI_L2CP_Settings_Single #:03 Disposition=Peer",
				"wizard edit UNI_L2CP_Settings_Single #:09 Disposition=5", "wizard goto SUMMARY", "wizard summary", "wizard commit");
		assertTrue(s.contains("UNI Name: drammen-1\nUNI Port: lanx:1.3.4\nUntagged VLAN ID: 100\nService Multiplexing/Bundling: Service multiplexing\n"
				+ "Default Port Priority: 3\nFlow Classification: Port based\n"), s);
		assertTrue(s.contains("Link Aggregation Control Protocol (LACP): Peer\n") && s.contains("LLDP: Forward unchanged\n"), s);
		assertTrue(s.endsWith("Overall status: Completed (100%)\ncommitted\n"), s);
		assertEquals("drammen-1", e.get(UNI, "UniName"));
		assertEquals(100, e.get(UNI, "UntaggedVLANassignment"));
		assertEquals(3, ((AxxEnum) e.get(UNI, "MultiplexingBundling")).value());
		assertEquals(3, ((AxxEnum) e.get(UNI, "DefaultPortPriority")).value());
		assertEquals(5, ((AxxEnum) e.get(UNI, "Layer")).value());
		// Rows :03 and :09 are the third and ninth entries. They hold 2 for Peer and the 5 set
		// directly, and every other row holds 1.
		assertEquals("[1, 1, 2, 1, 1, 1, 1, 1, 5, 1, 1, 1, 1, 1, 1]", java.util.Arrays.toString(dispositions()));
		// The committed UNI appears in the services handler's UNIView table.
		assertTrue(e.rows(ES + "EthernetServicesHandler/esh@127.0.0.4", "UNIView").contains(new MOID(UNI)));

		// Reopening the task shows the name is now a duplicate, and port 1.3.4 is no longer among
		// the port choices.
		s = e.run("wizard esc " + NE, "wizard goto CREATE_UNI", "wizard set UniName drammen-1", "wizard get UniNameError", "wizard get UniPort");
		assertEquals("ERROR", e.state("CREATE_UNI"));
		assertEquals("DISABLED", e.state("CREATE_UNI_L2CP"));
		assertTrue(s.contains("- UNI identifier is duplicated.\n") && !s.contains("1.3.4 ["), s);
	}

	@Test
	void vlanOutOfRangeRefusedPortAndDuplicateNameKeepThePageFromOk() throws Exception
	{
		page("1.3.4");
		assertEquals("OK", e.state("CREATE_UNI"));
		// split with limit 2 drops the first printed line, which is the set's own output, and
		// keeps the error text.
		assertEquals("- The range of untagged VLAN ID is 1-4094.\n", e.run("wizard set UniUntaggedVlan 5000", "wizard get UniNameError").split("\n", 2)[1]);
		assertEquals("ENABLED", e.state("CREATE_UNI"));
		assertEquals("DISABLED", e.state("CREATE_UNI_L2CP_SINGLE"));
		// Port 1.4.2 is a LAG member. UniPortOK is false, so the page stays ENABLED.
		String s = e.run("wizard set UniUntaggedVlan 4094", "wizard set UniPort 1.4.2", "wizard get UniPortInfo", "wizard get UniPortOK");
		assertTrue(s.endsWith("Information:\tPort cannot be used as UNI since it is member of a LAG\nfalse\n"), s);
		assertEquals("ENABLED", e.state("CREATE_UNI"));
		// Both the VLAN 0 and the duplicate name are wrong, yet the error holds only the
		// duplicate-name line.
		e.run("wizard set UniPort 1.3.4", "wizard set UniUntaggedVlan 0", "wizard set UniName oslo-2");
		assertEquals("ERROR", e.state("CREATE_UNI"));
		assertEquals("- UNI identifier is duplicated.", e.engine().get("UniNameError"), "the duplicate name is told first");
	}

	@Test
	void intersectingOrBackwardL2cpRangesBlockTheSummary() throws Exception
	{
		// Range 3 from 0x0A to 0x2F overlaps range 1. Then 0x30 to 0x20 has a start above its end.
		// Use=false takes the row out, which clears the error.
		page("1.3.4", "wizard goto CREATE_UNI_L2CP", "wizard edit UNI_L2CP_Settings #:3 From=l2cp:0x0A To=l2cp:0x2F");
		assertEquals("ERROR", e.state("CREATE_UNI_L2CP"));
		assertEquals("DISABLED", e.state("SUMMARY"));
		assertEquals("Invalid settings. Intersecting ranges: Range 1 and Range 3", e.engine().get("UNI_L2CP_SettingsError"));
		e.run("wizard edit UNI_L2CP_Settings #:3 From=l2cp:0x30 To=l2cp:0x20");
		assertEquals("Range 3 is invalid. Range start must be less or equal to range end", e.engine().get("UNI_L2CP_SettingsError"));
		e.run("wizard edit UNI_L2CP_Settings #:3 Use=false", "wizard goto SUMMARY");
		assertEquals("OK", e.state("CREATE_UNI_L2CP"));
		assertEquals("COMPLETE", e.engine().getWorkflowState());
	}

	@Test
	void editableLayerIsChosenAndPreparedOnCommit() throws Exception
	{
		// Port 1.3.3 needs a layer choice. 0 is the placeholder, so the page stays ENABLED until
		// UniLayer is set.
		String s = page("1.3.3", "wizard get UniLayer");
		assertTrue(s.endsWith("0 <select capability>   (choices: 0 <select capability>, 4 L2 - CNP, 5 L2 - CEP)\n"), s);
		assertEquals("ENABLED", e.state("CREATE_UNI"));
		s = e.run("wizard set UniLayer 4", "wizard get UniFlowClassification", "wizard goto CREATE_UNI_L2CP", "wizard goto SUMMARY", "wizard summary",
				"wizard commit");
		// With layer 4 (CNP), the classification choices no longer include port based.
		assertTrue(s.contains("2 Tag swapping   (choices: 2 Tag swapping, 3 VLAN based)\n"), "CNP drops port based: " + s);
		assertTrue(s.contains("Port Layer: L2 - CNP\n"), s);
		assertEquals(4, ((AxxEnum) e.get(ES + "UNI/uni:1.3.3@127.0.0.4", "Layer")).value());
		// The commit writes the layer to the port's PreparedLayer as well as to the UNI.
		assertEquals(4, e.get(ES + "LANXPort/lanx:1.3.3@127.0.0.4", "PreparedLayer"));
	}

	@Test
	void aStepTheElementRefusesIsRolledBack() throws Exception
	{
		// The element refuses disposition 5 on row :02 (MAC Pause) during commit, and "rollback"
		// answers the prompt.
		String s = page("1.3.4", "wizard goto CREATE_UNI_L2CP", "wizard goto CREATE_UNI_L2CP_SINGLE", "wizard edit UNI_L2CP_Settings_Single #:02 Disposition=5",
				"wizard goto SUMMARY", "wizard commit", "rollback", "wizard get UniName");
		assertTrue(s.contains("error: MAC Pause frames cannot be forwarded unchanged\nroll back, retry or continue?\n"), s);
		assertTrue(s.contains("Rollback: Rollback performed (100%)\nOverall status: Rollback successfully performed (100%)\n"), s);
		// The rollback deletes the UNI, and the port is offered again.
		assertFalse(e.h.ms.exists(new MOID(UNI)));
		assertTrue(e.run("wizard esc " + NE, "wizard goto CREATE_UNI", "wizard get UniPort").contains("1.3.4 ["), "the port is free again");
	}

	@Test
	void aNonNumericOrUnsetUntaggedVlanLeavesThePageIncomplete() throws Exception
	{
		// The non-numeric s:abc, and a valid i:100 followed by null:, both end with the range
		// error and an ENABLED page.
		page("1.3.4", "wizard set UniUntaggedVlan s:abc");
		assertEquals("ENABLED", e.state("CREATE_UNI"));
		assertEquals("- The range of untagged VLAN ID is 1-4094.", e.engine().get("UniNameError"));
		e.run("wizard set UniUntaggedVlan i:100", "wizard set UniUntaggedVlan null:");
		assertEquals("ENABLED", e.state("CREATE_UNI"));
		assertEquals("- The range of untagged VLAN ID is 1-4094.", e.engine().get("UniNameError"));
	}
}
