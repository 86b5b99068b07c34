/*
 * Drives the ES task of the wizard on an EscHost, commits it, and then reads the element's MOs
 * back through the host's management server to check what the commit wrote or rolled back. Each
 * test builds its own host, so no committed MO passes from one test to another. BASIC and then
 * PAGES from EsPagesTest fill the basic and per-UNI pages, and they must run in that order before
 * the summary or commit lines. The key helper turns enum values into plain strings, so that
 * several attributes fit into one assertEquals. The last test loads a second data file and builds
 * its whole service inline.
 */
package no.dravivio.bs.esc;

import static no.dravivio.bs.esc.EsPagesTest.BASIC;
import static no.dravivio.bs.esc.EsPagesTest.PAGES;
import static no.dravivio.bs.esc.EscHost.ES;
import static no.dravivio.bs.esc.EscHost.NE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.MOID;

/** The ES task's summary and commit: the element then holds the service, its FCPs and what they carry. */
class EsCommitTest
{
	static final String SERVICE = ES + "EthernetService/es:1.2@127.0.0.4", BERGEN = ES + "UNI/uni:1.4.3@127.0.0.4";

	/**
	 * Reads an attribute and renders it as text. An AxxEnum gives its numeric value, an
	 * AxxStringEnum gives its string value, and anything else goes through String.valueOf, so a
	 * null reads as "null". Joining several results with spaces lets one assertEquals check them
	 * together, e.g. "2 1 1".
	 */
	String key(EscHost e, String moid, String att) throws Exception
	{
		Object v = e.get(moid, att);
		return v instanceof AxxEnum ? String.valueOf(((AxxEnum) v).value()) : v instanceof AxxStringEnum ? ((AxxStringEnum) v).value() : String.valueOf(v);
	}

	@Test
	void esIsSummarisedAndCommittedThenItsNameAndVlanAreUsed() throws Exception
	{
		EscHost e = new EscHost("data/esc.txt");
		e.run(BASIC);
		e.run(PAGES);
		// run resets the buffer first, so s holds only the printed summary followed by the
		// commit's progress lines.
		String s = e.run("wizard goto SUMMARY", "wizard summary", "wizard commit");
		// Each fragment comes from BASIC and PAGES: the name, oslo-1 as row #0, the added 20-29
		// range next to the 10-19 row already in use, the Gold profile, the per-CoS rows, and the
		// transport with VLAN 150.
		for (String part : new String[] {"Service Name: evc-bergen\n", "uni:1.3.1 GE L1 (1/8)  - 'oslo-1' \nTarget Rate Limitation : UNI-EVC", "20: 29: -1: : \n",
				"10: 19: 1: 0: No\n", "Ingress BWP: Gold\nCos Level: High\n", "Cos BWP: Three-class\n", "0,1,2: Silver: Low\n3,4: none: Low\n5,6,7: private: Low\n",
				"Transport: tp:1.7.1\nVLAN ID: 150\nPush VLAN Tag: Yes\n", "CoS Mapping: Standard\n"})
		{
			assertTrue(s.contains(part), part + " in " + s);
		}
		// endsWith rejects any run where an error or a question follows the final status.
		assertTrue(s.endsWith("Overall status: Completed (100%)\ncommitted\n"), s);
		assertEquals("evc-bergen", e.get(SERVICE, "EvcName"));
		// Two MOs point at the service as their parent, one for each UNI that BASIC selected.
		assertEquals(2, e.h.ms.getReferencedMBeans("*", "parent", new MOID(SERVICE), "child", "*").length);
		String fcp = ES + "FCP/fcp:1.3.1.2@127.0.0.4";
		// The FCP holds values from the pages; key reduces its two enums to their stored numbers,
		// and the VLAN is the 150 that PAGES set.
		assertEquals("3 3 150", key(e, fcp, "IngressEvcBandwidthProfile") + " " + key(e, fcp, "TargetRateLimitation") + " " + e.get(fcp, "VlanId"));
		// The transport is an AxxMOIDEnum whose label is the MOID of port tp:1.7.1 chosen in
		// PAGES.
		assertEquals(new MOID(ES + "Transport/tp:1.7.1@127.0.0.4"), ((AxxMOIDEnum) e.get(fcp, "Transport")).getLabel());
		// bergen-1 keeps the TargetRateLimitation=2 and CosProfile=1 edits from PAGES as "2 1",
		// and its EVC count rises to 1.
		assertEquals("2 1 1", key(e, BERGEN, "TargetRateLimitation") + " " + key(e, BERGEN, "UniCosProfile") + " " + e.get(BERGEN, "NoOfConfiguredEVCs"));
		String row = ES + "IngressCosBWPs/uni:1.4.3:";
		// Per-CoS rows of bergen-1 are named by CoS index. Row 0 holds cp:1.0's edit (profile 2,
		// CoS level 1), and row 2 holds cp:1.2's private profile, whose Cir 200000 sits on a
		// PrivateBandwidthProfile MO with the same index.
		assertEquals("2 1 zzzz 200000", key(e, row + "0@127.0.0.4", "Bandwidth") + " " + key(e, row + "0@127.0.0.4", "ClassOfService") + " "
				+ key(e, row + "2@127.0.0.4", "Bandwidth") + " " + e.get(ES + "PrivateBandwidthProfile/uni:1.4.3:2@127.0.0.4", "Cir"));
		// The first row of bergen-1's CE-VLAN table is the 30-39 range added in PAGES, now stored
		// with ServiceId 2 rather than the -1 the page entered.
		MOID ceVlan = e.rows(ES + "CeVlanIdToEVCSettings/uni:1.4.3@127.0.0.4", "CeVlanIdToEVC").getMOID(0);
		assertEquals("30 39 2", e.h.ms.value(ceVlan, "FromCeVlanId") + " " + e.h.ms.value(ceVlan, "ToCeVlanId") + " " + e.h.ms.value(ceVlan, "ServiceId"));
		// The commit adds VLAN 150 to the member VLANs of the transport port.
		assertTrue(((List) e.get(ES + "Transport/tp:1.7.1@127.0.0.4", "MemberVlanIds")).contains(150));

		// Index 3 of BASIC is the EsName line, so this copy builds a second service under a
		// different name.
		String[] other = BASIC.clone();
		other[3] = "wizard set EsName evc-voss";
		// Reopening the task with the committed name fails the duplicate check, because the name
		// is now on the element.
		e.run("wizard esc " + NE, "wizard set SelectedTask 2", "wizard goto CREATE_ES_BASIC", "wizard set EsName evc-bergen");
		assertEquals("- EVC identifier is duplicated.", e.engine().get("EsBasicError"));
		// PAGES entries 4 and 6 are the two ceVlans lines. New ranges 40-49 and 50-59 avoid the
		// 20-29 and 30-39 rows now stored on the UNIs, so only the transport VLAN 150 can make the
		// run fail.
		String[] pages = PAGES.clone();
		pages[4] = EsPagesTest.ceVlans(40, 49);
		pages[6] = EsPagesTest.ceVlans(50, 59);
		e.run(other);
		e.run(pages);
		assertEquals("ERROR", e.state("CREATE_ES_TRANSPORT"), "VLAN 150 is used on the port now");
	}

	@Test
	void aCeVlanRangeTheElementRefusesRollsTheServiceBack() throws Exception
	{
		EscHost e = new EscHost("data/esc.txt");
		e.run(BASIC);
		e.run(PAGES);
		// The range 4000-4009 passes the page's 1..4094 check, but the element refuses it during
		// commit. The following "rollback" line answers the prompt that the commit prints.
		String s = e.run("wizard set EsCurrentUNI sel:#0", "wizard edit EsUniCeVlans #0 FromCeVlanId=4000 ToCeVlanId=4009", "wizard goto SUMMARY", "wizard commit",
				"rollback");
		assertTrue(s.contains("error: Failed to apply CE-VLAN ID to EVC settings for uni:1.3.1 - CE-VLAN range 4000-4009 refused by the element\n"
				+ "roll back, retry or continue?\n"), s);
		// bergen-1 is associated before the failing step on oslo-1, so the rollback has finished
		// work to undo.
		assertTrue(s.contains("Associate uni:1.4.3: Completed (100%)\n"), "bergen-1 went first: " + s);
		assertTrue(s.contains("Rollback: Rollback performed (100%)\nOverall status: Rollback successfully performed (100%)\n"), s);
		// After the rollback nothing of the commit is left: no service, no FCP of any name,
		// bergen-1's count back to 0, its CE-VLAN table empty, and the transport members back to
		// 100 and 200.
		assertFalse(e.h.ms.exists(new MOID(SERVICE)));
		assertEquals(0, e.h.ms.queryMBeans(new MOID(ES + "FCP", null, null)).size());
		assertEquals(new AxxInteger(0), e.get(BERGEN, "NoOfConfiguredEVCs"));
		assertEquals(0, e.rows(ES + "CeVlanIdToEVCSettings/uni:1.4.3@127.0.0.4", "CeVlanIdToEVC").size());
		assertEquals(List.of(100, 200), e.get(ES + "Transport/tp:1.7.1@127.0.0.4", "MemberVlanIds"));
		// The freed name passes the basic page again.
		e.run("wizard esc " + NE, "wizard set SelectedTask 2", "wizard goto CREATE_ES_BASIC", "wizard set EsName evc-bergen");
		assertEquals("OK", e.state("CREATE_ES_BASIC"), "the name is free again");
	}

	@Test
	void commitAndSummaryHoldForUnisWhosePagesWereNeverOpened() throws Exception
	{
		EscHost e = new EscHost("data/esc.txt");
		e.run(BASIC);
		// EsCurrentUNI and EsCurrentBWPUNI are never set, so neither UNI's CE-VLAN table nor its
		// per-CoS table is opened before the commit.
		String s = e.run("wizard edit EsSelectedUnis #1 TargetRateLimitation=2", "wizard edit EsSelectedUnis #1 CosProfile=1", "wizard goto CREATE_ES_BWP2",
				"wizard goto CREATE_ES_TRANSPORT", "wizard goto SUMMARY", "wizard commit");
		assertFalse(s.contains("error:"), s);
		assertTrue(s.endsWith("Overall status: Completed (100%)\ncommitted\n"), s);
		assertEquals(2, e.h.ms.getReferencedMBeans("*", "parent", new MOID(SERVICE), "child", "*").length);
		// bergen-1 still gets three per-CoS rows, even though its CoS page was never shown.
		assertEquals(3, e.rows(BERGEN, "IngressCosBWPs").size());
		// BASIC starts with "wizard esc", which opens a new wizard, and its output is not checked.
		// The summary then shows oslo-1's 10-19 range as read from the element.
		s = e.run(BASIC);
		s = e.run("wizard summary");
		assertTrue(s.contains("From CE-VLAN ID: To CE-VLAN ID: Service Name: Relay CE-VLAN ID: Relay CE-VLAN Enable\n10: 19: 1: 0: No\n"), s);
	}

	@Test
	void perCosProfilesOnTheFcpPrivateEgressAndNoTransportOnTheOlderElement() throws Exception
	{
		EscHost e = new EscHost("data/esc2.txt");
		// Row #1 becomes UNI 2.5 with the Two-class profile and per-CoS edits. Row #0 gets a Basic
		// ingress profile and a private egress profile with Cir 5000. Transport type 5 leads to
		// the VFI page instead of a VLAN id.
		String s = e.run("wizard esc no.dravivio.im.Equipment/eq@127.0.0.44", "wizard set SelectedTask 2", "wizard goto CREATE_ES_BASIC", "wizard set EsName evc-skoyen",
				"wizard set EsType EPL", "wizard goto CREATE_ES_UNI2", "wizard add EsSelectedUnis", "wizard add EsSelectedUnis", "wizard edit EsSelectedUnis #1 UNI=2.5",
				"wizard edit EsSelectedUnis #1 TargetRateLimitation=4", "wizard edit EsSelectedUnis #1 CosProfile=Two-class",
				"wizard edit EsSelectedUnis #0 IngressBandwidthProfile=Basic EgressBandwidthProfile=senum:BANDWIDTH_PROFILE_INSTANCES:zzzz EgressPPData=Cir=5000,Eir=1000",
				"wizard set EsCurrentUNI sel:#0", EsPagesTest.ceVlans(200, 210), "wizard set EsCurrentUNI sel:#1", EsPagesTest.ceVlans(300, 310),
				"wizard goto CREATE_ES_BWP2", "wizard set EsCurrentBWPUNI sel:#1", "wizard edit EsUNI_BWP_COS cp:5.0 IngressBandwidthProfile=Basic CoSLevel=2",
				"wizard edit EsUNI_BWP_COS cp:5.1 IngressBandwidthProfile=zzzz IngressPPData=Cir=30000", "wizard goto CREATE_ES_TRANSPORT",
				"wizard set EsTransportType 5", "wizard get EsTransportVFI", "wizard goto CREATE_ES_TRANSPORT_VFI", "wizard goto SUMMARY", "wizard commit");
		// This element lists the no-transport choice as 0.0.0.0.0, whereas the esc.txt element
		// lists it as 0.0.0.0.
		assertTrue(s.contains("0.0.0.0.0 [Id=none]   (choices: 0.0.0.0.0 [Id=none], 3.2 ["), "the model 1.5.3 form of none: " + s);
		assertTrue(s.endsWith("Overall status: Completed (100%)\ncommitted\n"), s);
		// Here the per-CoS rows are named after FCP 2.5.5, not after a UNI as they are in the
		// first test.
		String fcp = ES + "FCP/fcp:2.5.5@127.0.0.44", row = ES + "IngressCosBWPs/fcp:2.5.5:";
		assertEquals("4 5 5", key(e, fcp, "TargetRateLimitation") + " " + key(e, fcp, "EvcCosProfile") + " " + key(e, fcp, "TransportType"));
		// With no transport chosen, the label is MOID.NULL.
		assertEquals(MOID.NULL, ((AxxMOIDEnum) e.get(fcp, "Transport")).getLabel());
		// Row 0 holds cp:5.0's Basic profile with CoS level 2, and row 1 holds cp:5.1's private
		// profile with Cir 30000.
		assertEquals("10 2 zzzz 30000", key(e, row + "0@127.0.0.44", "Bandwidth") + " " + key(e, row + "0@127.0.0.44", "ClassOfService") + " "
				+ key(e, row + "1@127.0.0.44", "Bandwidth") + " " + e.get(ES + "PrivateBandwidthProfile/fcp:2.5.5:1@127.0.0.44", "Cir"));
		// UNI 2.1, row #0, holds both its profiles. The egress Cir 5000 sits on the
		// PrivateBandwidthProfile MO named uni:2.1.eg.
		String uni = ES + "UNI/uni:2.1@127.0.0.44";
		assertEquals("10 zzzz 5000", key(e, uni, "IngressUniBandwidthProfile") + " " + key(e, uni, "EgressUniBandwidthProfile") + " "
				+ e.get(ES + "PrivateBandwidthProfile/uni:2.1.eg@127.0.0.44", "Cir"));
	}
}
