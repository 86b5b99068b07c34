/*
 * Drives the SDH structuring wizard on a Host loaded with sdh.txt. The tests check which ports and
 * target structures are offered, what the summary shows, and what a commit writes to the port's
 * Structure attribute. run loads the data and starts the wizard on NE only while no wizard is
 * current, and then passes each line to Host.exec, so a failing line throws into the test. choices
 * adds a new element on its own address for each call, to compare the target lists across element
 * classes, equipment types and capability bytes.
 */
package no.dravivio.bs.sdh.struct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Wizard;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

class SdhStructuringTest
{
	static final String NE = "no.dravivio.im.AXXMETRO.AXXMETRO/ne@127.0.0.5";
	static final String PORT = "no.dravivio.im.sdh.StmPort/";

	final Host h = new Host();
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Loads the shipped element, starts a wizard on it and runs the lines; answers what they printed. */
	String run(String... lines) throws Exception
	{
		// The stream is set before the first load so that the load's output also goes into the
		// buffer, and the buffer is then reset.
		h.out = new PrintStream(out, true);
		// engine() is null until a wizard starts, so the data loads once per test. Later "wizard
		// sdh" lines replace the wizard without reloading.
		if (engine() == null)
		{
			h.exec("load data/sdh.txt");
			h.exec("wizard sdh " + NE);
		}
		out.reset();
		for (String l : lines)
		{
			// Unlike EscHost.run, exec lets exceptions escape, and the tests catch them with
			// assertThrows.
			h.exec(l);
		}
		return out.toString();
	}

	WFEngineImpl engine()
	{
		return Wizard.current(h);
	}

	String root(String port)
	{
		return "wizard set StructureRoot moid:" + PORT + port + "@127.0.0.5";
	}

	boolean exists(String moid)
	{
		return h.ms.exists(new MOID(moid));
	}

	@Test
	void mspProtectionPortIsRefused() throws Exception
	{
		// Port 3 is an MSP protection port. Setting it as root throws and leaves both
		// StructureRoot and Structure unset.
		OperationException e = assertThrows(OperationException.class, () -> run(root("3")));
		assertEquals("Port is used as MSP protection! Remove the MSP usage in the management tree and try again.", e.getMessage());
		assertNull(engine().get("StructureRoot"));
		assertNull(engine().get("Structure"));
	}

	@Test
	void existingStructureIsShown() throws Exception
	{
		// Port 4 shows its current tree, with TU-12 under TUG-3 1.1 and TU-3 under 1.2.
		String s = run(root("4"), "wizard goto SHOW_EXISTING_STRUCTURE", "wizard get Structure", "wizard get UsedInMSP");
		assertTrue(s.contains("STM-1: TU-12\n  AU-4 1: TU-12\n    TUG-3 1.1: TU-12\n      TUG-2 1.1.1: TU-12 [TU-12 1.1.1.1, TU-12 1.1.1.2, TU-12 1.1.1.3]\n"), s);
		assertTrue(s.contains("    TUG-3 1.2: TU-3 [TU-3 1.2]\n    TUG-3 1.3: TU-12\n"), s);
		assertTrue(s.endsWith("false\n"), s);
	}

	/**
	 * Lists the numeric values allowed by an AxxEnum's constraint, in the order the constraint
	 * gives them.
	 */
	static List values(Object e)
	{
		List l = new ArrayList();
		for (AxxEnum v : ((AxxEnumConstraint) ((AxxEnum) e).getConstraint()).getAxxValueSet())
		{
			l.add(v.value());
		}
		return l;
	}

	/**
	 * Each choices call takes the next last octet (10, 11, …), so the new elements never share an
	 * address.
	 */
	int ne = 10;

	/** The targets offered for an STM-16 port of a new NE of the class and type with the capability bytes. */
	List choices(String neClass, String type, String capability) throws Exception
	{
		String rid = "@127.0.0." + ne++;
		h.exec("mo " + neClass + "/ne" + rid + " EquipmentType=" + type);
		h.exec("sdhne " + neClass + "/ne" + rid);
		// The port has Rate 16 and structure 0=5. The capability string is added as given, and an
		// empty string adds none.
		h.exec("mo " + PORT + "1" + rid + " Rate=i:16 Structure=0=5 " + capability);
		h.exec("wizard sdh " + neClass + "/ne" + rid);
		h.exec("wizard set StructureRoot moid:" + PORT + "1" + rid);
		return values(engine().get("StructureTarget"));
	}

	@Test
	void targetChoicesFollowNeClassAndCapabilityBytes() throws Exception
	{
		run(root("1"));
		// Port 1 of NE gives seven targets. Each list below differs by element class, equipment
		// type or capability value, so each entry shows what that setting adds or removes.
		assertEquals(List.of(4, 1, 6, 10, 5, 2, 3), values(engine().get("StructureTarget")));
		assertEquals(List.of(4, 1, 8, 9, 6, 10, 5, 2, 3), choices("no.dravivio.im.AXXMETRO.AXXMETRO", "M", "Dcbklm=00000"));
		assertEquals(List.of(4, 1, 6, 5, 2, 3), choices("no.dravivio.im.OMS1410.OMS1410", "O", "Dcbklm=00000"));
		assertEquals(List.of(4, 1, 5, 2, 3), choices("no.dravivio.im.AXXCONNECT.AXXCONNECT", "C", "Cbklm=0000"));
		assertEquals(List.of(4, 1, 6, 3), choices("no.dravivio.im.OTHER.OTHER", "X", "Cbklm=0011"));
		assertEquals(List.of(4, 1, 3), choices("no.dravivio.im.OTHER.OTHER", "X", ""));
		// AXX155E: no Unstructured; type AXX155E_3_0: no AU-4
		assertEquals(List.of(4, 6, 2, 3), choices("no.dravivio.im.AXX155E.AXX155E", "AXX155E_3_0", "Cbklm=0000"));
		// 5 is not in the last list, [4, 6, 2, 3], so setting it throws.
		assertThrows(IllegalArgumentException.class, () -> h.exec("wizard set StructureTarget 5"), "only choices are taken");
	}

	@Test
	void axx155eSkipsMspCheck() throws Exception
	{
		String ne = "no.dravivio.im.AXX155E.AXX155E/ne@127.0.0.8";
		// This port has MspProtection true, yet the root is accepted and UsedInMSP reports true,
		// instead of the refusal that port 3 gets on NE.
		run("mo " + ne + " EquipmentType=AXX155E_3_0", "sdhne " + ne, "mo " + PORT + "2@127.0.0.8 Rate=i:1 Structure=0=5 MspProtection=b:true",
				"wizard sdh " + ne, "wizard set StructureRoot moid:" + PORT + "2@127.0.0.8");
		assertEquals(Boolean.TRUE, engine().get("UsedInMSP"));
	}

	@Test
	void customStructureShowsItsDetailedSummary() throws Exception
	{
		// Target 4 is set with a struct: value. The summary lists cross-connect xc-2, and the
		// detailed text covers only the subtrees that change.
		String s = run(root("4"), "wizard set StructureTarget 4", "wizard set Structure struct:1.2=3,1.3=2", "wizard goto SUMMARY", "wizard summary");
		assertTrue(s.contains("Summary_Structure: STM-1 port 4 will be structured to Custom structure\n"), s);
		assertTrue(s.contains("Summary_Xcs: [no.dravivio.im.sdh.CrossConnect/xc-2@127.0.0.5]"), s);
		String d = (String) engine().get("Summary_DetailedStruct");
		assertTrue(d.startsWith("\nSTM-1: (unchanged)\n\tAU-4 1: (unchanged)\n\t\tTUG-3 1.2: TU-12\n\t\t\tTUG-2 1.2.1: TU-12\n\t\t\t\tTU-12 1.2.1.1\n"), d);
		assertTrue(d.endsWith("\t\tTUG-3 1.3: TU-3\n\t\t\tTU-3 1.3"), d);
		assertFalse(d.contains("TUG-3 1.1"), "unchanged subtrees are left out");
		// a target, then custom again: the structure is back as the element has it
		run("wizard set StructureTarget 5", "wizard set StructureTarget 4");
		// Picking another target and then custom again clears the detailed summary.
		assertNull(engine().get("Summary_DetailedStruct"));
		assertTrue(engine().get("Structure").toString().contains("TUG-3 1.2: TU-3 [TU-3 1.2]"));
	}

	@Test
	void portIsStructuredFromAu4ToTu12() throws Exception
	{
		// Target 3 on port 2 makes the commit write Structure 0=3 and report 50% and then 100%.
		String s = run(root("2"), "wizard set StructureTarget 3", "wizard goto SUMMARY", "wizard summary", "wizard commit");
		assertTrue(s.contains("Summary_Structure: STM-1 port 2 will be structured to TU-12 to cross connect\n"), s);
		assertTrue(s.endsWith("workflow COMPLETE\nStructure of STM-1 port 2 applied: 0=3\ncommitted, progress 50% 100%\n"), s);
		// A new wizard reads port 2 back and shows the TU-12 tree.
		s = run("wizard sdh " + NE, root("2"), "wizard get Structure");
		assertTrue(s.contains("STM-1: TU-12\n  AU-4 1: TU-12\n    TUG-3 1.1: TU-12\n      TUG-2 1.1.1: TU-12 [TU-12 1.1.1.1,"), s);
	}

	@Test
	void workflowCompletesOnSummaryOnlyWithoutXcsOrWithRemoval() throws Exception
	{
		// Reaching the summary page is not enough, because its checks run on "wizard summary". A
		// commit before that throws IllegalStateException.
		run(root("2"), "wizard set StructureTarget 3", "wizard goto SUMMARY");
		assertEquals("INCOMPLETE", engine().getWorkflowState(), "flags not yet set by the summary");
		assertThrows(IllegalStateException.class, () -> h.exec("wizard commit"));
		run("wizard summary");
		assertEquals("COMPLETE", engine().getWorkflowState());
		// Target 2 on port 1 would remove points of a cross-connect and a NIM. The workflow stays
		// INCOMPLETE until RemoveCrossconnectsAndNims is true, and setting the option back to
		// false undoes that.
		run("wizard sdh " + NE, root("1"), "wizard set StructureTarget 2", "wizard goto SUMMARY", "wizard summary");
		assertEquals("INCOMPLETE", engine().getWorkflowState(), "an XC and a NIM in the way");
		run("wizard set RemoveCrossconnectsAndNims b:true");
		assertEquals("COMPLETE", engine().getWorkflowState());
		run("wizard set RemoveCrossconnectsAndNims b:false");
		assertEquals("INCOMPLETE", engine().getWorkflowState());
		run("wizard goto SELECT_STRUCTURE");
		assertEquals("COMPLETE", engine().getWorkflowState(), "only the summary step is checked");
	}

	@Test
	void commitRemovesXcsAndNimsOnlyWithTheRemoveOption() throws Exception
	{
		// The commit runs without the remove option and fails. It reports the counts and leaves
		// xc-1 and Structure 0=5 in place.
		String s = run(root("1"), "wizard set StructureTarget 2", "wizard goto SUMMARY", "wizard summary", "wizard goto SELECT_STRUCTURE", "wizard commit");
		assertTrue(s.contains("STM-4 port 1: the new structure removes the points of 1 cross-connect(s) and 1 NIM(s)"), s);
		assertTrue(s.contains("\nHint: try to enable 'Remove existing XCs and NIMs' in step 3.\ncommit failed, progress 100%"), s);
		assertTrue(exists("no.dravivio.im.sdh.CrossConnect/xc-1@127.0.0.5"));
		assertEquals("0=5", h.ms.value(new MOID(PORT + "1@127.0.0.5"), "Structure"));
		// With the option set, the commit removes xc-1 and nim-1, which belong to port 1 only, and
		// writes 0=2.
		s = run("wizard goto SUMMARY", "wizard set RemoveCrossconnectsAndNims b:true", "wizard commit");
		assertTrue(s.contains("Removed no.dravivio.im.sdh.CrossConnect/xc-1@127.0.0.5\nRemoved no.dravivio.im.sdh.Nim/nim-1@127.0.0.5\n"), s);
		assertFalse(exists("no.dravivio.im.sdh.CrossConnect/xc-1@127.0.0.5") || exists("no.dravivio.im.sdh.Nim/nim-1@127.0.0.5"));
		assertTrue(exists("no.dravivio.im.sdh.CrossConnect/xc-2@127.0.0.5"), "XCs on other ports stay");
		assertEquals("0=2", h.ms.value(new MOID(PORT + "1@127.0.0.5"), "Structure"));
	}

	@Test
	void commitRefusesALevelThePortCannotTake() throws Exception
	{
		// A second file adds an AXXCONNECT element at 127.0.0.6. The level in struct:3=2 does not
		// fit port a, so the commit fails and the port keeps 0=5,2=3.
		String s = run("load data/sdh-connect.txt", "wizard sdh no.dravivio.im.AXXCONNECT.AXXCONNECT/ne@127.0.0.6",
				"wizard set StructureRoot moid:" + PORT + "a@127.0.0.6", "wizard set Structure struct:3=2", "wizard commit");
		assertTrue(s.endsWith("Failed to apply: structure mismatch!\ncommit failed, progress 100%\n"), s);
		assertEquals("0=5,2=3", h.ms.value(new MOID(PORT + "a@127.0.0.6"), "Structure"));
	}
}
