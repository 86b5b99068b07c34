/*
 * Checks the ES task page by page on the element in esc.txt. Each test drives the wizard with
 * console lines and reads page states, error attributes and table rows back from the engine. BASIC
 * opens the task, names the service evc-bergen and selects two UNIs: row #0 stays on uni:1.3.1
 * (oslo-1) and row #1 is set to 1.4.3 (bergen-1). PAGES, run after BASIC, fills every later page
 * so that the summary can be reached. Most tests then change one value and check the error text
 * and the states of that page and the pages after it. EsCommitTest reuses BASIC, PAGES and
 * ceVlans.
 */
package no.dravivio.bs.esc;

import static no.dravivio.bs.esc.EscHost.NE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import no.dravivio.common.val.AxxStringEnum;

/** The ES (EVC) task's pages on the shipped element: oslo-1 (GE, UNI-EVC, CE-VLANs 10-19 in use), oslo-2 (L2), bergen-1 (FE). */
class EsPagesTest
{
	/**
	 * Index 0 starts the wizard and index 3 sets the name. EsCommitTest replaces index 3 to build
	 * a second service, so the order of these lines must stay as it is.
	 */
	static final String[] BASIC = {"wizard esc " + NE, "wizard set SelectedTask 2", "wizard goto CREATE_ES_BASIC", "wizard set EsName evc-bergen",
			"wizard set EsType EVPL", "wizard goto CREATE_ES_UNI2", "wizard add EsSelectedUnis", "wizard add EsSelectedUnis",
			"wizard edit EsSelectedUnis #1 UNI=1.4.3"};
	/** Both UNIs' CE-VLANs, a profile on oslo-1 and per-CoS profiles on bergen-1, a VLAN-mux transport. */
	static final String[] PAGES = {"wizard edit EsSelectedUnis #1 TargetRateLimitation=2", "wizard edit EsSelectedUnis #1 CosProfile=1",
			"wizard edit EsSelectedUnis #0 IngressBandwidthProfile=Gold CoSLevel=3", "wizard set EsCurrentUNI sel:#0", ceVlans(20, 29),
			"wizard set EsCurrentUNI sel:#1", ceVlans(30, 39), "wizard goto CREATE_ES_BWP2", "wizard set EsCurrentBWPUNI sel:#1",
			"wizard edit EsUNI_BWP_COS cp:1.0 IngressBandwidthProfile=2 CoSLevel=1",
			"wizard edit EsUNI_BWP_COS cp:1.2 IngressBandwidthProfile=zzzz IngressPPData=Cir=200000,Eir=20000", "wizard goto CREATE_ES_L2CP",
			"wizard goto CREATE_ES_TRANSPORT", "wizard set EsTransportType 2", "wizard set EsTransport 1.7.1", "wizard set EsVlanId 150"};

	final EscHost e;

	/**
	 * JUnit creates one test instance per method, so each test starts from a freshly loaded host.
	 */
	EsPagesTest() throws Exception
	{
		e = new EscHost("data/esc.txt");
	}

	/**
	 * Builds an add line for one CE-VLAN row. Both bounds are given as axxint values, and
	 * ServiceId is the -1 entry of ALL_EVC_IDENTIFIERS_PLUS_NONE. For example, ceVlans(20, 29) is
	 * the row the summary prints as "20: 29: -1: : ".
	 */
	static String ceVlans(int from, int to)
	{
		return "wizard add EsUniCeVlans FromCeVlanId=axxint:" + from + " ToCeVlanId=axxint:" + to + " ServiceId=enum:ALL_EVC_IDENTIFIERS_PLUS_NONE:-1";
	}

	/**
	 * Joins the states of the named activities with single spaces, e.g. "ERROR DISABLED", so one
	 * assertEquals covers a page and the pages after it.
	 */
	String states(String... acts)
	{
		StringBuffer b = new StringBuffer();
		for (String a : acts)
		{
			b.append(" ").append(e.state(a));
		}
		return b.toString().trim();
	}

	/**
	 * Reads a workflow attribute, such as an error text, from the current engine.
	 */
	Object get(String attribute)
	{
		return e.engine().get(attribute);
	}

	@Test
	void esWithTwoUnisReachesOkOnEveryPage() throws Exception
	{
		e.run(BASIC);
		e.run(PAGES);
		e.run("wizard goto SUMMARY");
		// All six pages of the v2 flow report OK once PAGES has filled them.
		assertEquals("OK OK OK OK OK OK", states("CREATE_ES_BASIC", "CREATE_ES_UNI2", "CREATE_ES_BWP2", "CREATE_ES_L2CP", "CREATE_ES_TRANSPORT", "SUMMARY"));
		assertEquals("COMPLETE", e.engine().getWorkflowState());
		// Row #0 carries the port's egress CIR already in use, read from the element; here it is
		// 0.
		assertEquals(0, e.selected("#0").getValue("UsedEgressCir"), "the UNI's egress CIR in use is read");
		// Each of these attributes must belong to CREATE_ES_BWP2, the bandwidth page between UNI2
		// and L2CP.
		for (String a : new String[] {"EsUNI_BWP_COS", "EsUNI_BWP_Error", "EsCurrentBWPUNI", "EsPrivateBWPTemplate"})
		{
			assertEquals("CREATE_ES_BWP2", e.engine().getAttribute(a).getActivityId(), a + " is on the v2 flow's bandwidth page");
		}
	}

	/** Points a UNI's attribute at the element's sub-MO (of the attribute's name) with that object id: "gone" makes its read fail. */
	static String point(String uni, String att, String type, String oid)
	{
		return "set " + EscHost.ES + "UNI/uni:" + uni + "@127.0.0.4 " + att + "=" + type + ":" + EscHost.ES + att + "/" + oid + "@127.0.0.4";
	}

	@Test
	void aUniTableWhoseReadFailedIsReadAgain() throws Exception
	{
		e.run(BASIC);
		// All three tables point at "gone", and each is read while broken: the CE-VLAN table by
		// selecting the UNIs, and storm protection and L2CP by getting them directly.
		e.run(point("1.3.1", "CeVlanIdToEVCSettings", "ref", "gone"), point("1.4.3", "StormProtection", "table", "gone"), point("1.4.3", "L2cpRange", "table", "gone"),
				"wizard set EsCurrentUNI sel:#0", "wizard set EsCurrentUNI sel:#1", "wizard get EsUniStormProtection", "wizard set EsCurrentL2CPUNI seluni:#1",
				"wizard get FCP_L2CP_Settings");
		// The pointers are restored. The reads that follow must show the real rows, so a failed
		// read is not reused.
		e.run(point("1.3.1", "CeVlanIdToEVCSettings", "ref", "uni:1.3.1"), point("1.4.3", "StormProtection", "table", "uni:1.4.3"),
				point("1.4.3", "L2cpRange", "table", "uni:1.4.3"));
		String s = e.run("wizard get EsUniStormProtection", "wizard get FCP_L2CP_Settings", "wizard set EsCurrentUNI sel:#0", "wizard get EsUniCeVlans");
		assertTrue(s.contains("Enable=false, MaxInformationRate=0, Id=no.dravivio.im.tech.es.StormProtection/uni:1.4.3:01@127.0.0.4]"), s);
		assertTrue(s.contains("uni:1.4.3:01@127.0.0.4, Protocol=Range 1, Disposition=Discard, RangeInfo=0x00-0x0F, DaMac=not applicable]"), s);
		assertTrue(s.contains("FromCeVlanId=10, ToCeVlanId=19, ServiceId=1"), s);
	}

	@Test
	void basicPageRules() throws Exception
	{
		// With no name yet the page is only ENABLED, neither OK nor ERROR.
		e.run("wizard esc " + NE, "wizard set SelectedTask 2", "wizard goto CREATE_ES_BASIC");
		assertEquals("ENABLED", e.state("CREATE_ES_BASIC"), "no name yet");
		// evc-oslo already exists on the element.
		e.run("wizard set EsName evc-oslo");
		assertEquals("ERROR", e.state("CREATE_ES_BASIC"));
		assertEquals("- EVC identifier is duplicated.", get("EsBasicError"));
		// CoS preservation is switched off while VLAN id preservation stays on, which is refused.
		e.run("wizard set EsName evc-new", "wizard set CeVlanCosPreservation false");
		assertEquals("ERROR", e.state("CREATE_ES_BASIC"));
		assertEquals("- CE CoS must be checked when CE VLAN ID is checked.", get("EsBasicError"));
		// Choosing EPL sets both preservation flags back to true, overriding the two false values
		// set just before.
		e.run("wizard set CeVlanIdPreservation false", "wizard set CeVlanCosPreservation false", "wizard set EsType EPL");
		assertEquals(Boolean.TRUE, get("CeVlanIdPreservation"), "EPL preserves CE-VLAN ids");
		assertEquals(Boolean.TRUE, get("CeVlanCosPreservation"));
		assertEquals("OK", e.state("CREATE_ES_BASIC"));
	}

	@Test
	void uniSelectionAndCeVlanMappingRules() throws Exception
	{
		e.run(BASIC);
		// Selecting the same UNI twice, and then a UNI of another layer, each gives its own error
		// text.
		e.run("wizard edit EsSelectedUnis #1 UNI=1.3.1");
		assertEquals("The same UNI (uni:1.3.1) cannot be selected twice.", get("EsUniCeVlansError"));
		e.run("wizard edit EsSelectedUnis #1 UNI=1.3.2");
		assertEquals("All UNIs must be at same layer rate.", get("EsUniCeVlansError"));
		// With only oslo-1 left, switching off VLAN id preservation is refused because oslo-1
		// bundles. While UNI2 is in ERROR, every later page stays DISABLED.
		e.run("wizard delete EsSelectedUnis #1", "wizard set CeVlanIdPreservation false");
		assertEquals("Not allowed to use UNI with bundling enabled when CE-VLAN ID preservation is disabled for the service", get("EsUniCeVlansError"));
		assertEquals("ERROR DISABLED DISABLED DISABLED", states("CREATE_ES_UNI2", "CREATE_ES_BWP2", "CREATE_ES_TRANSPORT", "SUMMARY"));
		// Once preservation is back on, selecting oslo-1 opens its mapping table, which must hold
		// a row for this service.
		e.run("wizard set CeVlanIdPreservation true", "wizard set EsCurrentUNI sel:#0");
		assertTrue(((String) get("EsUniCeVlansError")).endsWith("- CE-VLAN ID to EVC mapping must be configured!"));
		// 15-25 overlaps the 10-19 range already on oslo-1.
		e.run(ceVlans(15, 25));
		assertEquals("CE-VLAN ID to EVC mapping validation failed for uni:1.3.1\n  - Intersecting ranges: Range (From:10, To:19) and Range (From:15, To:25)",
				get("EsUniCeVlansError"));
		// 4095 is outside 1..4094. Setting ToCeVlanId to 4000 then leaves a one-id range,
		// 4000-4000, which the page accepts.
		e.run("wizard edit EsUniCeVlans #0 FromCeVlanId=4000 ToCeVlanId=4095");
		assertTrue(((String) get("EsUniCeVlansError")).endsWith("- Range (From:4000, To:4095) is invalid. Values outside the legal range 1..4094"));
		e.run("wizard edit EsUniCeVlans #0 ToCeVlanId=4000");
		assertEquals("OK", e.state("CREATE_ES_UNI2"));
		// oslo-2 multiplexes services one-to-one: one CE-VLAN id, no range
		e.run("wizard add EsSelectedUnis", "wizard edit EsSelectedUnis #2 UNI=1.3.2", "wizard delete EsSelectedUnis #0", "wizard set EsCurrentUNI sel:#2",
				ceVlans(100, 101));
		// 100-101 holds two ids, so it is refused on a one-to-one UNI.
		assertTrue(((String) get("EsUniCeVlansError")).endsWith("- One-to-one bundling. Only one CE-VLAN ID can be mapped to this service."));
	}

	@Test
	void bandwidthIsCheckedAgainstEachUnisOwnPort() throws Exception
	{
		e.run(BASIC);
		e.run(PAGES);
		// Trunk exceeds oslo-1's port rate. The error names the UNI, and the summary becomes
		// DISABLED.
		e.run("wizard edit EsSelectedUnis #0 IngressBandwidthProfile=Trunk");
		assertEquals("uni:1.3.1 - Invalid Ingress BWP parameters: CIR value is ablove the maximum rate of the port.", get("EsUNI_BWP_Error"));
		assertEquals("ERROR DISABLED", states("CREATE_ES_BWP2", "SUMMARY"));
		// the private per-CoS profile counts: 100000 + 350000 is above bergen-1's FE port (400000)
		e.run("wizard edit EsSelectedUnis #0 IngressBandwidthProfile=Gold", "wizard edit EsUNI_BWP_COS cp:1.2 IngressPPData=Cir=350000");
		assertEquals("BWP Assigment per CoS validation failed for uni:1.4.3\n  - Invalid Ingress BWP parameters: CIR is above the maximum rate of the port",
				get("EsUNI_BWP_Error"));
		// 500000 per CoS on oslo-1's GE port passes while bergen-1 is the UNI shown
		e.run("wizard edit EsUNI_BWP_COS cp:1.2 IngressPPData=Cir=100000", "wizard edit EsSelectedUnis #0 TargetRateLimitation=4",
				"wizard edit EsSelectedUnis #0 CosProfile=1", "wizard set EsCurrentBWPUNI sel:#0", "wizard edit EsUNI_BWP_COS cp:1.0 IngressBandwidthProfile=Gold",
				"wizard set EsCurrentBWPUNI sel:#1");
		// A null error means no UNI fails its check, not only bergen-1, which is the one shown.
		assertNull(get("EsUNI_BWP_Error"));
		assertEquals("OK", e.state("CREATE_ES_BWP2"));
	}

	@Test
	void aVlanUsedOnTheVlanMuxPortIsRefusedAndTheTypePicksItsPorts() throws Exception
	{
		e.run(BASIC);
		e.run(PAGES);
		// VLAN 100 is already a member on transport 1.7.1, which holds 100 and 200.
		e.run("wizard set EsVlanId 100");
		assertEquals("ERROR DISABLED", states("CREATE_ES_TRANSPORT", "SUMMARY"));
		e.run("wizard set EsTransport 1.7.2");
		assertEquals("OK OK", states("CREATE_ES_TRANSPORT", "SUMMARY"), "VLAN 100 is free on the other port");
		String s = e.run("wizard get EsTransportVFI", "wizard set EsTransportType 5", "wizard get EsTransportVFI");
		assertTrue(s.endsWith("(choices: 0.0.0.0 [Id=none], 1.8.2 [Id=no.dravivio.im.tech.es.Transport/tp:1.8.2@127.0.0.4])\n"), s);
		assertEquals("OK", e.state("CREATE_ES_TRANSPORT_VFI"));
	}

	@Test
	void aChangedProfileRefreshesBothTables() throws Exception
	{
		e.run(BASIC);
		e.run(PAGES);
		// Two profiles are renamed on the element and the table is then read. The per-CoS rows
		// show the new names, and row #0's ingress choice is set again to "0".
		String s = e.run("set no.dravivio.im.tech.es.BandwidthProfile/bwp:2@127.0.0.4 Name=Silver-2", "set no.dravivio.im.tech.es.BandwidthProfile/bwp:3@127.0.0.4 Name=Gold-2",
				"wizard get EsUNI_BWP_COS");
		assertTrue(s.contains("IngressBandwidthProfile=Silver-2"), s);
		assertEquals("0", ((AxxStringEnum) e.selected("#0").getValue("IngressBandwidthProfile")).value(), "a renamed profile is chosen again");
	}

	@Test
	void l2cpPageShowsEachSelectedUnisSettings() throws Exception
	{
		e.run(BASIC);
		// seluni:#1 selects bergen-1 for the L2CP page. The UNI list shows both UNIs with port
		// type, layer and usage.
		String s = e.run("wizard goto CREATE_ES_L2CP", "wizard get FCP_L2CP_UNIList", "wizard set EsCurrentL2CPUNI seluni:#1", "wizard get FCP_L2CP_Settings",
				"wizard get FCP_L2CP_Single_Settings");
		assertTrue(s.contains("[Id=no.dravivio.im.tech.es.UNI/uni:1.3.1@127.0.0.4, PortType=GE, Layer=L1, Usage=(1/8), UniName= - 'oslo-1']")
				&& s.contains("[Id=no.dravivio.im.tech.es.UNI/uni:1.4.3@127.0.0.4, PortType=FE, Layer=L1, Usage=(0/8), UniName= - 'bergen-1']"), s);
		assertTrue(s.contains("Protocol=All others, Disposition=Discard, RangeInfo=0x11-0x1F, 0x30-0xFF, DaMac=not applicable]"), s);
		assertTrue(s.contains("uni:1.4.3:02@127.0.0.4, Protocol=MAC Pause, DaMac=not applicable, Disposition=Forward unchanged]"), s);
		assertEquals("OK", e.state("CREATE_ES_L2CP"));
	}

	@Test
	void aProfileAboveAFastEthernetPortsRateIsRefused() throws Exception
	{
		e.run(BASIC);
		// Gold passes on oslo-1's GE port in PAGES, but on bergen-1's FE port its CIR plus EIR is
		// too high.
		e.run("wizard edit EsSelectedUnis #1 IngressBandwidthProfile=Gold", "wizard goto CREATE_ES_BWP2");
		assertEquals("uni:1.4.3 - Invalid Ingress BWP parameters: Sum of CIR and EIR is above the maximum rate of the port.", get("EsUNI_BWP_Error"));
		assertEquals("ERROR", e.state("CREATE_ES_BWP2"));
	}

	@Test
	void noTransportPassesOnAnElementWithTheModel153Form() throws Exception
	{
		// These Features make the element offer 0.0.0.0.0 as no transport, and choosing it passes
		// the transport page.
		e.run("set " + NE + " Features=model_1_4_0,model_1_5_8,model_1_5_3");
		e.run(BASIC);
		e.run(PAGES);
		e.run("wizard set EsTransport 0.0.0.0.0");
		assertEquals("OK OK", states("CREATE_ES_TRANSPORT", "SUMMARY"));
	}
}
