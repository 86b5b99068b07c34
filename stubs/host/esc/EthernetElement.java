// Stand-in for a simulated Ethernet network element as the Ethernet service wizard sees it through the
// management server: its services handler's operations, the UNIs created on its LAN ports, the Ethernet
// services with the FCPs that associate them with UNIs, and the enum constraints the element derives from its
// content (services, profiles, ports, transports). All state lives in the MemoryServer's MOs on the element's
// resource; a data file gives the ports, profiles and transports (see data/esc.txt).
package host.esc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxString;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.tech.es.EthernetServicesHandlerMBean;
import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.MemoryServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

public class EthernetElement
{
	static final String ES = "no.dravivio.im.tech.es.";
	public static final String HANDLER = ES + "EthernetServicesHandler", UNI = ES + "UNI", SERVICE = ES + "EthernetService", FCP = ES + "FCP";
	static final String PORT = ES + "LANXPort", TRANSPORT = ES + "Transport", BWP = ES + "BandwidthProfile", PRIVATE_BWP = ES + "PrivateBandwidthProfile";
	static final String COS = ES + "ClassOfService", CEVLAN = ES + "CeVlanIdToEVCSettings", CEVLAN_TABLE = ES + "CeVlanIdToEVC", COS_BWPS = ES + "IngressCosBWPs";
	static final String UNI_VIEW = ES + "UNIView", SERVICE_VIEW = ES + "EthernetServiceView", UNI_LIST = ES + "UniList";
	static final String COS_HANDLER = "no.dravivio.im.vines.es.EthernetServicesHandler", COS_ROOT = "no.dravivio.im.vines.cos.CoS";
	static final String UNI_FOLDER = "no.dravivio.im.vines.es.UNIFolder", SERVICES_FOLDER = "no.dravivio.im.vines.es.ServicesFolder";
	/** Attributes holding sub-MOs (removed with their MO). */
	static final String[] SUBS = {"ClassOfService", "IngressBWPLink", "EgressBWPLink", "CeVlanIdToEVCSettings", "CeVlanIdToEVC", "IngressCosBWPs", "StormProtection",
			"L2cpRange", "Layer2ControlProtocolUNI", "Layer2ControlProtocolUNISingle", "UniList"};
	/** The element's own enum type of each attribute it stores: values written are kept under it. */
	static final Map TYPES = new HashMap();
	static
	{
		String[] t = {"TargetRateLimitation", "RATE_LIMITATION_TARGETS", "CosType", "COS_TYPE", "MultiplexingBundling", "UNI_BUNDLING", "DefaultPortPriority",
				"IEEE_PRIORITY", "Priority", "PRIORITY_LEVELS", "ClassOfService", "PRIORITY_LEVELS", "TransportType", "ETHERNET_SERVICE_TRANSPORT_TYPES",
				"DefaultServiceId", "ALL_EVC_IDENTIFIERS_PLUS_NONE", "CeVlanIdPreservation", "YES_NO", "CeVlanCosPreservation", "YES_NO", "Type",
				"ETHERNET_SERVICE_TYPES", "FlowClassification", "ETHERNET_FLOW_CLASSIFICATION_TYPE", "Cbs", "BURST_SIZE", "Ebs", "BURST_SIZE", "ColourMode",
				"COLOUR_MODE", "CouplingFlag", "COUPLING_FLAG", "RedAdmission", "RED_ADMISSION", "IngressUniBandwidthProfile",
				"INGRESS_BANDWIDTH_PROFILE_INSTANCES", "IngressEvcBandwidthProfile", "INGRESS_BANDWIDTH_PROFILE_INSTANCES", "Bandwidth",
				"INGRESS_BANDWIDTH_PROFILE_INSTANCES", "EgressUniBandwidthProfile", "BANDWIDTH_PROFILE_INSTANCES", "EgressEvcBandwidthProfile",
				"BANDWIDTH_PROFILE_INSTANCES", "UniCosProfile", "ES_COS_PROFILE_INSTANCES", "EvcCosProfile", "ES_COS_PROFILE_INSTANCES", "CosMapping", "ES_COS_MAPPING"};
		for (int i = 0; i < t.length; i += 2)
		{
			TYPES.put(t[i], t[i + 1]);
		}
	}

	/** Registers the element's operations on the server. */
	public static void install(MemoryServer ms)
	{
		ms.mbeanInterface(HANDLER, EthernetServicesHandlerMBean.class);
		ms.operation(HANDLER, "resolveSystemSettings", (s, h, a) -> values(s, h, (String[]) a[0]));
		ms.operation(HANDLER, "getL2cpTunnelMode", (s, h, a) -> s.value(h, "L2cpTunnelMode"));
		ms.operation(HANDLER, "queryAllUNIs", (s, h, a) -> queryAllUNIs(s, h));
		ms.operation(HANDLER, "resolvePortTypes", (s, h, a) -> portTypes(s, (MOID[]) a[0]));
		ms.operation(HANDLER, "resolvePortSettings", (s, h, a) -> portSettings(s, (MOID) a[0]));
		ms.operation(HANDLER, "prepareUNISource", (s, h, a) -> {
			s.put((MOID) a[0], "PreparedLayer", Integer.valueOf(((AxxEnum) ((AttributeList) a[1]).getValue("PortPrepLayer")).value()));
			return null;
		});
		ms.operation(HANDLER, "createUNI", (s, h, a) -> createUNI(s, h, (AttributeList) a[0]));
		ms.operation(HANDLER, "resolveFreeRateLimiters", (s, h, a) -> Integer.valueOf(16 - 2 * evcs(s, (MOID) a[0])));
		ms.operation(HANDLER, "resolveCurrentFCPEncapsulation", (s, h, a) -> s.value((MOID) a[0], "FlowClassification"));
		ms.operation(HANDLER, "resolveL1VLANMUXTransports", (s, h, a) -> transports(s, h, "L1_VLANMUX"));
		ms.operation(HANDLER, "resolveL2VLANTransports", (s, h, a) -> transports(s, h, "L2_VLAN"));
		ms.operation(HANDLER, "resolveL2VSIVFITransports", (s, h, a) -> transports(s, h, "L2_VFI"));
		ms.operation(HANDLER, "createEthernetService", (s, h, a) -> createService(s, h, (AxxEnum) a[0], (String) a[1]));
		ms.operation(UNI_VIEW, "deleteRow", (s, t, a) -> {
			removeTree(s, (MOID) a[0]);
			refresh(s, t.getResourceId());
			return null;
		});
		ms.operation(SERVICE_VIEW, "deleteRow", (s, t, a) -> deleteService(s, (MOID) a[0]));
		ms.operation(UNI_LIST, "addRow", (s, t, a) -> associate(s, t, (AttributeList) a[0]));
		ms.operation(CEVLAN_TABLE, "addRow", (s, t, a) -> addCeVlanRow(s, t, (AttributeList) a[0]));
		ms.operation(FCP, "addVlanMuxMemberProperites", (s, f, a) -> addVlanMuxMember(s, f, (Integer) a[0], (Boolean) a[1]));
		String[] written = {UNI, FCP, SERVICE, COS, CEVLAN, PRIVATE_BWP, BWP, COS_BWPS, ES + "Layer2ControlProtocolUNISingle", "no.dravivio.im.vines.es.CosProfile"};
		for (int i = 0; i < written.length; i++)
		{
			ms.operation(written[i], "set", (s, mo, a) -> set(s, mo, (Attribute) a[0]));
		}
	}

	static ContId cont(MOID mo)
	{
		return new ContId(mo.getResourceId().getId());
	}

	static String idx(MOID mo)
	{
		return MOIDUtil.getIndexPart(mo);
	}

	/** The named attributes of an MO, null for those it lacks. */
	static AttributeList values(MemoryServer ms, MOID mo, String[] names)
	{
		AttributeList l = new AttributeList();
		for (int i = 0; i < names.length; i++)
		{
			l.add(names[i], ms.value(mo, names[i]));
		}
		return l;
	}

	static MOID create(MemoryServer ms, MOID mo, Object[] nameValues)
	{
		AttributeList l = new AttributeList();
		for (int i = 0; i < nameValues.length; i += 2)
		{
			l.add((String) nameValues[i], nameValues[i + 1]);
		}
		return ms.create(mo, l);
	}

	static MOID table(MemoryServer ms, MOID handler, String attribute)
	{
		return ((TableRef) ms.value(handler, attribute)).getMoid();
	}

	static MOID handler(MemoryServer ms, RID r)
	{
		return (MOID) ms.queryMBeans(new MOID(HANDLER, null, r)).get(0);
	}

	static int evcs(MemoryServer ms, MOID uni)
	{
		return ((AxxInteger) ms.value(uni, "NoOfConfiguredEVCs")).value();
	}

	/** A value as the element keeps it: enums under the element's own type of the attribute. */
	static Object norm(String name, Object v, ContId c)
	{
		String type = (String) TYPES.get(name);
		if (type != null && v instanceof AxxEnum)
		{
			return new AxxEnum(((AxxEnum) v).value(), type, c);
		}
		if (type != null && v instanceof AxxStringEnum)
		{
			return new AxxStringEnum(((AxxStringEnum) v).value(), type, c);
		}
		return v instanceof Integer && name.equals("ServiceId") ? new AxxInteger(((Integer) v).intValue()) : v;
	}

	/**
	 * A write to an element MO: stored under the element's type; a CoS profile builds its per-CoS table. MAC Pause
	 * frames are never forwarded unchanged; a MOID enum value must name an MO (the null MOID for none).
	 */
	static Object set(MemoryServer ms, MOID mo, Attribute att) throws Exception
	{
		Object v = norm(att.getName(), att.getValue(), cont(mo));
		if (att.getName().equals("Disposition") && ((AxxEnum) ms.value(mo, "Protocol")).value() == 2 && ((AxxEnum) v).value() == 5)
		{
			throw new MBeanException("MAC Pause frames cannot be forwarded unchanged");
		}
		if (v instanceof AxxMOIDEnum && ((AxxMOIDEnum) v).getLabel() == null)
		{
			throw new MBeanException("No " + att.getName() + " " + ((AxxMOIDEnum) v).getValue());
		}
		ms.put(mo, att.getName(), v);
		if (att.getName().equals("UniCosProfile") || att.getName().equals("EvcCosProfile"))
		{
			cosBwps(ms, mo, ((AxxStringEnum) v).value());
		}
		if (mo.getClassname().equals(SERVICE) || mo.getClassname().equals(BWP) || mo.getClassname().endsWith(".CosProfile"))
		{
			refresh(ms, mo.getResourceId());
		}
		return null;
	}

	// ---- UNIs ----

	static AxxIteratorWrapper queryAllUNIs(MemoryServer ms, MOID h)
	{
		List l = new ArrayList();
		MOIDList unis = ms.rows(table(ms, h, "UNIView"));
		for (int i = 0; i < unis.size(); i++)
		{
			MOID u = unis.getMOID(i);
			MoAttributeList r = new MoAttributeList(u);
			r.add("UniName", ms.value(u, "UniName"));
			r.add("PortType", ms.value(u, "PortType"));
			r.add("CapabilitySet", Integer.valueOf(((AxxInteger) ms.value(u, "CapabilitySet")).value()));
			r.add("NoOfConfiguredEVCs", Integer.valueOf(evcs(ms, u)));
			r.add("MaxNumberOfEVCs", ms.value(u, "MaxNumberOfEVCs"));
			l.add(r);
		}
		return new AxxIteratorWrapper(l);
	}

	/** The UNI on the port, or null. */
	static MOID uniOn(MemoryServer ms, MOID port)
	{
		MOIDList unis = ms.queryMBeans(new MOID(UNI, null, port.getResourceId()));
		for (int i = 0; i < unis.size(); i++)
		{
			if (port.equals(ms.value(unis.getMOID(i), "LANXPort")))
			{
				return unis.getMOID(i);
			}
		}
		return null;
	}

	/** Why the port cannot be a UNI: 1 half duplex, 2 LAG member, 4 flow control on; null when it can. */
	static Integer portError(MemoryServer ms, MOID port)
	{
		return "half".equals(ms.value(port, "Duplex")) ? Integer.valueOf(1) : Boolean.TRUE.equals(ms.value(port, "LagMember")) ? Integer.valueOf(2)
				: "On".equals(ms.value(port, "FlowControl")) ? Integer.valueOf(4) : null;
	}

	/** The free ports among those asked for, each with its display columns. */
	static AxxIteratorWrapper portTypes(MemoryServer ms, MOID[] ports)
	{
		List l = new ArrayList();
		for (int i = 0; i < ports.length; i++)
		{
			if (ms.exists(ports[i]) && uniOn(ms, ports[i]) == null)
			{
				AttributeList r = values(ms, ports[i], new String[] {"Name", "Speed"});
				r.add(0, new Attribute("Id", ports[i]));
				l.add(r);
			}
		}
		return new AxxIteratorWrapper(l);
	}

	/** The layers a port can take ("Layers", e.g. "1,2"), labelled as in UNI_LAYER; the first selected. */
	static AxxEnum layers(MemoryServer ms, MOID port)
	{
		AxxEnumConstraint all = AxxEnumConstraint.lookup("UNI_LAYER", cont(port));
		AxxEnumConstraint c = new AxxEnumConstraint("UNI_LAYER");
		String[] v = String.valueOf(ms.value(port, "Layers")).split(",");
		for (int i = 0; i < v.length; i++)
		{
			AxxEnum e = new AxxEnum(Integer.parseInt(v[i]), all);
			c.addValue(e.value(), e.getLabel(), e.getDescription());
		}
		return new AxxEnum(Integer.parseInt(v[0]), c);
	}

	static AttributeList portSettings(MemoryServer ms, MOID port)
	{
		AttributeList l = new AttributeList();
		l.add("PortSpeed", ms.value(port, "Speed"));
		l.add("FlowControl", ms.value(port, "FlowControl"));
		l.add("ErrorMessage", portError(ms, port));
		l.add("DefaultPortPriority", ms.value(port, "DefaultPortPriority"));
		l.add("UniLayer", layers(ms, port));
		l.add("UniPbType", ms.value(port, "PbType"));
		return l;
	}

	/** The layer of a UNI on the port: the one prepared, else L1, CEP (5) or CNP (4) by its provider bridge type, else L2. */
	static int uniLayer(MemoryServer ms, MOID port)
	{
		AxxEnum pb = (AxxEnum) ms.value(port, "PbType");
		int l = layers(ms, port).value();
		return ms.value(port, "PreparedLayer") != null ? ((Integer) ms.value(port, "PreparedLayer")).intValue() : l == 1 ? 1 : pb == null ? 2 : pb.value() == 3 ? 5 : 4;
	}

	/** Creates a UNI on a free port with its default settings and tables, then writes the given attributes. */
	static MOID createUNI(MemoryServer ms, MOID h, AttributeList a) throws Exception
	{
		String name = (String) a.getValue("UniName");
		Object p = a.getValue("LANXPort");
		MOID port = p instanceof AxxMOIDEnum ? (MOID) ((AxxMOIDEnum) p).getLabel() : (MOID) p;
		MOIDList unis = ms.rows(table(ms, h, "UNIView"));
		for (int i = 0; i < unis.size(); i++)
		{
			if (ms.value(unis.getMOID(i), "UniName").equals(name))
			{
				throw new MBeanException("UNI name " + name + " is in use");
			}
		}
		if (port == null || !ms.exists(port) || uniOn(ms, port) != null || portError(ms, port) != null)
		{
			throw new MBeanException("Port " + port + " cannot be a UNI");
		}
		RID r = h.getResourceId();
		refresh(ms, r);
		ContId c = cont(h);
		String oid = "uni:" + idx(port);
		MOID uni = new MOID(UNI, oid, r);
		int layer = uniLayer(ms, port);
		int bundling = yes(a, "AllToOneIndicator") ? 2 : yes(a, "ServiceMultiplexingIndicator") ? (yes(a, "BundlingIndicator") ? 4 : 3) : yes(a, "BundlingIndicator") ? 1 : 0;
		MOID cevlans = ms.createTable(new MOID(CEVLAN_TABLE, oid, r));
		AttributeList u = new AttributeList();
		Object[] v = {"UniName", name, "LANXPort", port, "PortType", ms.value(port, "PortType"), "MultiplexingBundling", new AxxEnum(bundling, "UNI_BUNDLING", c),
				"Layer", new AxxEnum(layer, "UNI_LAYER", c), "CapabilitySet", new AxxInteger(layer == 1 ? 1 : 3), "DefaultPortPriority",
				ms.value(port, "DefaultPortPriority"), "NoOfConfiguredEVCs", new AxxInteger(0), "MaxNumberOfEVCs", Integer.valueOf(8), "CurrentTotalIngressCir",
				Integer.valueOf(0), "CurrentTotalEgressCir", Integer.valueOf(0), "L2cpMode", new AxxEnum(1, "L2CP_MODE", c), "TargetRateLimitation",
				new AxxEnum(1, "RATE_LIMITATION_TARGETS", c), "CosType", new AxxEnum(1, "COS_TYPE", c), "IngressUniBandwidthProfile",
				new AxxStringEnum("0", "INGRESS_BANDWIDTH_PROFILE_INSTANCES", c), "EgressUniBandwidthProfile", new AxxStringEnum("0", "BANDWIDTH_PROFILE_INSTANCES", c),
				"UniCosProfile", new AxxStringEnum("0", "ES_COS_PROFILE_INSTANCES", c), "ClassOfService",
				new AttRef(create(ms, new MOID(COS, oid, r), new Object[] {"Priority", new AxxEnum("PRIORITY_LEVELS", c)})), "IngressBWPLink",
				new AttRef(privateBwp(ms, new MOID(PRIVATE_BWP, oid + ".in", r))), "EgressBWPLink", new AttRef(privateBwp(ms, new MOID(PRIVATE_BWP, oid + ".eg", r))),
				"CeVlanIdToEVCSettings", new AttRef(create(ms, new MOID(CEVLAN, oid, r), new Object[] {"UseDefaultMapping", Boolean.FALSE, "DefaultServiceId",
						new AxxEnum(0, "ALL_EVC_IDENTIFIERS_PLUS_NONE", c), "CeVlanIdToEVC", new TableRef(cevlans)})),
				"IngressCosBWPs", new TableRef(ms.createTable(new MOID(COS_BWPS, oid, r)))};
		for (int i = 0; i < v.length; i += 2)
		{
			u.add((String) v[i], v[i + 1]);
		}
		u.add("StormProtection", new TableRef(rows(ms, new MOID(ES + "StormProtection", oid, r), 3, new String[] {"StormProtection", "STORM_PROTECTION_TYPE", "Enable",
				"ENABLE_STATE=2"}, null)));
		int[] from = {0, 0x10, 0x20}, to = {0x0F, 0x10, 0x2F};
		u.add("L2cpRange", new TableRef(rows(ms, new MOID(ES + "L2cpRange", oid, r), 3, new String[] {"Range", "LAYER2_CONTROL_PROTOCOLS"}, new int[][] {from, to})));
		u.add("Layer2ControlProtocolUNI", new TableRef(rows(ms, new MOID(ES + "Layer2ControlProtocolUNI", oid, r), 4, new String[] {"Protocol",
				"LAYER2_CONTROL_PROTOCOLS", "Disposition", "UNI_L2_CONTROL_PROT_DISP_L2=1"}, null)));
		String disp = layer == 1 ? "UNI_L2_CONTROL_PROT_DISP_L1=5" : "UNI_L2_CONTROL_PROT_DISP_L2=1";
		u.add("Layer2ControlProtocolUNISingle", new TableRef(rows(ms, new MOID(ES + "Layer2ControlProtocolUNISingle", oid, r), 15, new String[] {"Protocol",
				"SINGLE_LAYER2_CONTROL_PROTOCOLS", "Disposition", disp}, null)));
		ms.addRow(table(ms, h, "UNIView"), uni, u);
		ms.relate("ES_TREE", new MOID(UNI_FOLDER, "uni_folder", r), uni);
		for (int i = 0; i < a.size(); i++)
		{
			String n = a.getAttribute(i).getName();
			if (!n.equals("LANXPort") && !n.endsWith("Indicator"))
			{
				ms.setAttribute(uni, a.getAttribute(i));
			}
		}
		refresh(ms, r);
		return uni;
	}

	static boolean yes(AttributeList a, String name)
	{
		return a.getValue(name) instanceof AxxEnum && ((AxxEnum) a.getValue(name)).value() == 1;
	}

	/**
	 * A table of n rows "<oid>:<i>": each column pair {name, enum} is an enum of that type, valued i or (as
	 * "TYPE=v") v; range rows also get From and To addresses.
	 */
	static MOID rows(MemoryServer ms, MOID table, int n, String[] cols, int[][] range)
	{
		ms.createTable(table);
		for (int i = 1; i <= n; i++)
		{
			AttributeList l = new AttributeList();
			for (int c = 0; c < cols.length; c += 2)
			{
				String[] t = cols[c + 1].split("=");
				l.add(cols[c], new AxxEnum(t.length > 1 ? Integer.parseInt(t[1]) : i, t[0], cont(table)));
			}
			if (cols[0].equals("StormProtection"))
			{
				l.add("MaxInformationRate", Integer.valueOf(0));
			}
			if (range != null)
			{
				l.add("From", new L2CPRangeMacAddress(Integer.valueOf(range[0][i - 1])));
				l.add("To", new L2CPRangeMacAddress(Integer.valueOf(range[1][i - 1])));
			}
			ms.addRow(table, new MOID(table.getClassname(), table.getObjectId().getId() + ":" + (i < 10 ? "0" : "") + i, table.getResourceId()), l);
		}
		return table;
	}

	static MOID privateBwp(MemoryServer ms, MOID mo)
	{
		ContId c = cont(mo);
		return create(ms, mo, new Object[] {"Name", "private", "Cir", Integer.valueOf(0), "Cbs", new AxxEnum("BURST_SIZE", c), "Eir", Integer.valueOf(0), "Ebs",
				new AxxEnum("BURST_SIZE", c), "ColourMode", new AxxEnum("COLOUR_MODE", c), "CouplingFlag", new AxxEnum("COUPLING_FLAG", c), "RedAdmission",
				new AxxEnum("RED_ADMISSION", c)});
	}

	/** Removes an MO with its sub-MOs (tables with their rows, referenced settings). */
	static void removeTree(MemoryServer ms, MOID mo)
	{
		for (int i = 0; i < SUBS.length; i++)
		{
			Object v = ms.value(mo, SUBS[i]);
			MOID sub = v instanceof AttRef ? ((AttRef) v).getMoid() : v instanceof TableRef ? ((TableRef) v).getMoid() : null;
			if (sub != null && ms.exists(sub))
			{
				MOIDList rows = v instanceof TableRef ? ms.rows(sub) : new MOIDList();
				for (int j = 0; j < rows.size(); j++)
				{
					removeTree(ms, rows.getMOID(j));
				}
				removeTree(ms, sub);
			}
		}
		ms.remove(mo);
	}

	// ---- per-CoS bandwidth ----

	/** Rebuilds a UNI's or FCP's per-CoS table: a row per CoS value group of the profile (none for "0"). */
	static void cosBwps(MemoryServer ms, MOID mo, String profile) throws Exception
	{
		MOID t = ((TableRef) ms.value(mo, "IngressCosBWPs")).getMoid();
		MOIDList old = ms.rows(t);
		for (int i = 0; i < old.size(); i++)
		{
			removeTree(ms, old.getMOID(i));
		}
		MOID p = cosProfile(ms, mo.getResourceId(), profile);
		if (p == null)
		{
			return;
		}
		boolean dscp = ms.getFeatures(mo, false).isEnabled("model_1_4_0") && ((AxxEnum) ms.value(p, "CosType")).value() == 4;
		MOIDList groups = ms.rows(((TableRef) ms.value(p, dscp ? "DscpCosValueGroup" : "CosValueGroup")).getMoid());
		ContId c = cont(mo);
		for (int i = 0; i < groups.size(); i++)
		{
			MOID g = groups.getMOID(i);
			AttributeList l = new AttributeList();
			if (!ms.getFeatures(mo, false).isEnabled("model_1_4_0"))
			{
				l.add("CosTypeValues", ms.value(g, "CosTypeValues"));
			}
			else
			{
				l.add("CosTypeValues0to31", ms.value(g, dscp ? "DscpCosTypeValues0to31" : "CosTypeValues"));
				l.add("CosTypeValues32to63", dscp ? ms.value(g, "DscpCosTypeValues32to63") : new AxxInteger(0));
			}
			MOID row = new MOID(COS_BWPS, t.getObjectId().getId() + ":" + i, t.getResourceId());
			l.add("Bandwidth", new AxxStringEnum("0", "INGRESS_BANDWIDTH_PROFILE_INSTANCES", c));
			l.add("ClassOfService", new AxxEnum("PRIORITY_LEVELS", c));
			l.add("IngressBWPLink", new AttRef(privateBwp(ms, new MOID(PRIVATE_BWP, row.getObjectId().getId(), row.getResourceId()))));
			ms.addRow(t, row, l);
		}
	}

	/** The CoS profile (a row of the CoS handler's CosProfile table) with the key, or null. */
	static MOID cosProfile(MemoryServer ms, RID r, String key)
	{
		MOID h = new MOID(COS_HANDLER, "310", r);
		MOIDList l = ms.exists(h) ? ms.rows(((TableRef) ms.value(h, "CosProfile")).getMoid()) : new MOIDList();
		for (int i = 0; i < l.size(); i++)
		{
			if (idx(l.getMOID(i)).equals(key))
			{
				return l.getMOID(i);
			}
		}
		return null;
	}

	// ---- services ----

	static MOID createService(MemoryServer ms, MOID h, AxxEnum type, String description)
	{
		RID r = h.getResourceId();
		int sid = 0;
		MOIDList l = ms.queryMBeans(new MOID(SERVICE, null, r));
		for (int i = 0; i < l.size(); i++)
		{
			sid = Math.max(sid, MOIDUtil.parseIntIndexAt(l.getMOID(i), 1));
		}
		ContId c = cont(h);
		String oid = "es:1." + (sid + 1);
		AttributeList a = new AttributeList();
		Object[] v = {"EvcName", "", "Type", norm("Type", type, c), "Description", description, "CeVlanIdPreservation", new AxxEnum(1, "YES_NO", c),
				"CeVlanCosPreservation", new AxxEnum(1, "YES_NO", c), "UniList", new TableRef(ms.createTable(new MOID(UNI_LIST, oid, r)))};
		for (int i = 0; i < v.length; i += 2)
		{
			a.add((String) v[i], v[i + 1]);
		}
		MOID s = ms.addRow(table(ms, h, "EthernetServiceView"), new MOID(SERVICE, oid, r), a);
		ms.relate("ES_TREE", new MOID(SERVICES_FOLDER, "services_folder", r), s);
		refresh(ms, r);
		return s;
	}

	/** A UniList row: the UNI joins the service through a new FCP, the service's child. */
	static MOID associate(MemoryServer ms, MOID uniList, AttributeList a) throws Exception
	{
		RID r = uniList.getResourceId();
		MOID service = new MOID(SERVICE, uniList.getObjectId().getId(), r);
		MOID uni = (MOID) ((AxxMOIDEnum) a.getValue("Uni")).getLabel();
		Integer sid = (Integer) a.getValue("ServiceId");
		if (uni == null || !ms.exists(uni) || evcs(ms, uni) >= ((Integer) ms.value(uni, "MaxNumberOfEVCs")).intValue())
		{
			throw new MBeanException("UNI " + uni + " cannot take another EVC");
		}
		ContId c = cont(uniList);
		String oid = "fcp:" + idx(uni) + "." + sid;
		AttributeList f = new AttributeList();
		Object[] v = {"Uni", uni, "ServiceId", sid, "TargetRateLimitation", new AxxEnum(3, "RATE_LIMITATION_TARGETS", c), "EvcCosProfile",
				new AxxStringEnum("0", "ES_COS_PROFILE_INSTANCES", c), "IngressEvcBandwidthProfile", new AxxStringEnum("0", "INGRESS_BANDWIDTH_PROFILE_INSTANCES", c),
				"EgressEvcBandwidthProfile", new AxxStringEnum("0", "BANDWIDTH_PROFILE_INSTANCES", c), "IngressBWPLink",
				new AttRef(privateBwp(ms, new MOID(PRIVATE_BWP, oid + ".in", r))), "EgressBWPLink", new AttRef(privateBwp(ms, new MOID(PRIVATE_BWP, oid + ".eg", r))),
				"IngressCosBWPs", new TableRef(ms.createTable(new MOID(COS_BWPS, oid, r))), "ClassOfService",
				new AttRef(create(ms, new MOID(COS, oid, r), new Object[] {"Priority", new AxxEnum("PRIORITY_LEVELS", c)})), "TransportType",
				new AxxEnum(1, "ETHERNET_SERVICE_TRANSPORT_TYPES", c), "Transport", new AxxMOIDEnum("MOID[NULL]", "NA_MOIDENUM", c), "CosMapping",
				new AxxStringEnum("0", "ES_COS_MAPPING", c)};
		for (int i = 0; i < v.length; i += 2)
		{
			f.add((String) v[i], v[i + 1]);
		}
		MOID fcp = ms.addRow(uniList, new MOID(FCP, oid, r), f);
		ms.relate("ES_SERVICE", service, fcp);
		ms.put(uni, "NoOfConfiguredEVCs", new AxxInteger(evcs(ms, uni) + 1));
		return fcp;
	}

	/** A CE-VLAN ID to EVC row; a range outside 1..4094, in the element's reserved range or over another row is refused. */
	static MOID addCeVlanRow(MemoryServer ms, MOID t, AttributeList a) throws Exception
	{
		int from = ((AxxInteger) a.getValue("FromCeVlanId")).value(), to = ((AxxInteger) a.getValue("ToCeVlanId")).value();
		String[] reserved = String.valueOf(ms.value(handler(ms, t.getResourceId()), "ReservedCeVlans")).split("-");
		boolean bad = from < 1 || to > 4094 || from > to || reserved.length == 2 && to >= Integer.parseInt(reserved[0]) && from <= Integer.parseInt(reserved[1]);
		MOIDList rows = ms.rows(t);
		for (int i = 0; i < rows.size(); i++)
		{
			bad = bad || from <= ((AxxInteger) ms.value(rows.getMOID(i), "ToCeVlanId")).value() && to >= ((AxxInteger) ms.value(rows.getMOID(i), "FromCeVlanId")).value();
		}
		if (bad)
		{
			throw new MBeanException("CE-VLAN range " + from + "-" + to + " refused by the element");
		}
		AttributeList l = new AttributeList();
		for (int i = 0; i < a.size(); i++)
		{
			l.add(a.getAttribute(i).getName(), norm(a.getAttribute(i).getName(), a.getAttribute(i).getValue(), cont(t)));
		}
		MOID row = ms.addRow(t, null, l);
		ms.put(row, "Id", row);
		return row;
	}

	/**
	 * Adds the FCP's VLAN to the members of its VLAN-mux transport; a VLAN there already is refused unless an FCP of
	 * the same service brought it.
	 */
	static Object addVlanMuxMember(MemoryServer ms, MOID fcp, Integer vlan, Boolean push) throws Exception
	{
		MOID port = (MOID) ((AxxMOIDEnum) ms.value(fcp, "Transport")).getLabel();
		List used = port == null || port.isNull() ? null : new ArrayList((List) ms.value(port, "MemberVlanIds"));
		boolean own = false;
		MOIDList fcps = ms.queryMBeans(new MOID(FCP, null, fcp.getResourceId()));
		for (int i = 0; i < fcps.size(); i++)
		{
			MOID f = fcps.getMOID(i);
			own = own || vlan.equals(ms.value(f, "VlanId")) && ms.value(f, "ServiceId").equals(ms.value(fcp, "ServiceId"))
					&& port.equals(((AxxMOIDEnum) ms.value(f, "Transport")).getLabel());
		}
		if (used == null || used.contains(vlan) && !own || vlan.intValue() < 1 || vlan.intValue() > 4094)
		{
			throw new MBeanException("VLAN " + vlan + " refused on transport " + port);
		}
		if (!own)
		{
			used.add(vlan);
		}
		ms.put(port, "MemberVlanIds", used);
		ms.put(fcp, "VlanId", vlan);
		ms.put(fcp, "PushVlanTag", push);
		return null;
	}

	/** Deletes a service: its FCPs, their VLANs on transports, its CE-VLAN rows and defaults on the UNIs. */
	static Object deleteService(MemoryServer ms, MOID service)
	{
		int sid = MOIDUtil.parseIntIndexAt(service, 1);
		MOIDList fcps = ms.rows(((TableRef) ms.value(service, "UniList")).getMoid());
		for (int i = 0; i < fcps.size(); i++)
		{
			MOID fcp = fcps.getMOID(i), uni = (MOID) ms.value(fcp, "Uni");
			ms.put(uni, "NoOfConfiguredEVCs", new AxxInteger(evcs(ms, uni) - 1));
			MOID cevlan = ((AttRef) ms.value(uni, "CeVlanIdToEVCSettings")).getMoid();
			MOIDList rows = ms.rows(((TableRef) ms.value(cevlan, "CeVlanIdToEVC")).getMoid());
			for (int j = 0; j < rows.size(); j++)
			{
				if (ms.value(rows.getMOID(j), "ServiceId").equals(new AxxInteger(sid)))
				{
					ms.remove(rows.getMOID(j));
				}
			}
			if (((AxxEnum) ms.value(cevlan, "DefaultServiceId")).value() == sid)
			{
				ms.put(cevlan, "DefaultServiceId", new AxxEnum(0, "ALL_EVC_IDENTIFIERS_PLUS_NONE", cont(uni)));
				ms.put(cevlan, "UseDefaultMapping", Boolean.FALSE);
			}
			Object port = ((AxxMOIDEnum) ms.value(fcp, "Transport")).getLabel();
			if (port instanceof MOID && !((MOID) port).isNull() && ms.value(fcp, "VlanId") != null)
			{
				List used = new ArrayList((List) ms.value((MOID) port, "MemberVlanIds"));
				used.remove(ms.value(fcp, "VlanId"));
				ms.put((MOID) port, "MemberVlanIds", used);
			}
			removeTree(ms, fcp);
		}
		removeTree(ms, service);
		refresh(ms, service.getResourceId());
		return null;
	}

	/** The element's transports of a type (their VLAN-mux, VLAN or VFI ports), with the null entry first. */
	static AxxMOIDEnum transports(MemoryServer ms, MOID h, String type)
	{
		AxxMOIDEnumConstraint c = new AxxMOIDEnumConstraint();
		c.addValue("MOID[NULL]", MOID.NULL, "none");
		MOIDList l = ms.queryMBeans(new MOID(TRANSPORT, null, h.getResourceId()));
		for (int i = 0; i < l.size(); i++)
		{
			if (type.equals(((AxxEnum) ms.value(l.getMOID(i), "TransportType")).getId()))
			{
				c.addValue(idx(l.getMOID(i)), l.getMOID(i), (String) ms.value(l.getMOID(i), "Name"));
			}
		}
		return new AxxMOIDEnum("MOID[NULL]", c);
	}

	// ---- derived enum constraints ----

	/** The element's EVC identifiers, "<id> - <EVC name>" (with 0 "do not use" for the _PLUS_NONE one). */
	static AxxEnumConstraint evcs(MemoryServer ms, RID r, String id)
	{
		AxxEnumConstraint c = new AxxEnumConstraint(id);
		if (id.endsWith("NONE"))
		{
			c.addValue(0, "do not use", "");
		}
		MOIDList l = ms.queryMBeans(new MOID(SERVICE, null, r));
		for (int i = 0; i < l.size(); i++)
		{
			int sid = MOIDUtil.parseIntIndexAt(l.getMOID(i), 1);
			c.addValue(sid, sid + " - " + ms.value(l.getMOID(i), "EvcName"), "");
		}
		return c;
	}

	/**
	 * Deploys the constraints the element derives from its content on the resource; each UNI's default service id
	 * gets a copy of its EVC identifiers (the wizard adds its own choice to it).
	 */
	public static void refresh(MemoryServer ms, RID r)
	{
		ContId c = new ContId(r.getId());
		AxxEnumConstraint.deploy(c, evcs(ms, r, "ALL_EVC_IDENTIFIERS"));
		AxxEnumConstraint.deploy(c, evcs(ms, r, "ALL_EVC_IDENTIFIERS_PLUS_NONE"));
		MOIDList l = ms.queryMBeans(new MOID(CEVLAN, null, r));
		for (int i = 0; i < l.size(); i++)
		{
			int sid = ((AxxEnum) ms.value(l.getMOID(i), "DefaultServiceId")).value();
			ms.put(l.getMOID(i), "DefaultServiceId", new AxxEnum(sid, evcs(ms, r, "ALL_EVC_IDENTIFIERS_PLUS_NONE")));
		}
		AxxStringEnumConstraint bwp = new AxxStringEnumConstraint("BANDWIDTH_PROFILE_INSTANCES"), in = new AxxStringEnumConstraint("INGRESS_BANDWIDTH_PROFILE_INSTANCES");
		bwp.addValue("0", "none", "");
		in.addValue("0", "none", "");
		l = ms.queryMBeans(new MOID(BWP, null, r));
		for (int i = 0; i < l.size(); i++)
		{
			bwp.addValue(idx(l.getMOID(i)), (String) ms.value(l.getMOID(i), "Name"), "");
			in.addValue(idx(l.getMOID(i)), (String) ms.value(l.getMOID(i), "Name"), "");
		}
		bwp.addValue("zzzz", "private", "");
		in.addValue("zzzz", "private", "");
		AxxStringEnumConstraint.deploy(c, bwp);
		AxxStringEnumConstraint.deploy(c, in);
		String[] types = {"ES_COS_PROFILE_INSTANCES", "COS_PROFILE_INSTANCES_8021P", "COS_PROFILE_INSTANCES_TOS", "COS_PROFILE_INSTANCES_EXP",
				"COS_PROFILE_INSTANCES_DSCP"};
		MOID h = new MOID(COS_HANDLER, "310", r);
		l = ms.exists(h) ? ms.rows(((TableRef) ms.value(h, "CosProfile")).getMoid()) : new MOIDList();
		for (int t = 0; t < types.length; t++)
		{
			AxxStringEnumConstraint p = new AxxStringEnumConstraint(types[t]);
			p.addValue("0", "none", "");
			for (int i = 0; i < l.size(); i++)
			{
				if (t == 0 || ((AxxEnum) ms.value(l.getMOID(i), "CosType")).value() == t)
				{
					p.addValue(idx(l.getMOID(i)), ((AxxString) ms.value(l.getMOID(i), "CosProfileName")).value(), "");
				}
			}
			AxxStringEnumConstraint.deploy(c, p);
		}
		AxxStringEnumConstraint map = new AxxStringEnumConstraint("ES_COS_MAPPING");
		map.addValue("0", "none", "");
		MOID cos = new MOID(COS_ROOT, "494", r);
		if (ms.exists(cos))
		{
			MOID profiles = ((AttRef) ms.value(((AttRef) ms.value(cos, "CosMappingProfile")).getMoid(), "CosLevelTo8021pProfile")).getMoid();
			l = ms.rows(profiles);
			for (int i = 0; i < l.size(); i++)
			{
				map.addValue(idx(l.getMOID(i)), ((AxxString) ms.value(l.getMOID(i), "Name")).value(), "");
			}
		}
		AxxStringEnumConstraint.deploy(c, map);
		AxxMOIDEnumConstraint ports = new AxxMOIDEnumConstraint("UNI_FREE_LANX_PORTS");
		l = ms.queryMBeans(new MOID(PORT, null, r));
		for (int i = 0; i < l.size(); i++)
		{
			if (uniOn(ms, l.getMOID(i)) == null)
			{
				ports.addValue(idx(l.getMOID(i)), l.getMOID(i), (String) ms.value(l.getMOID(i), "Name"));
			}
		}
		AxxMOIDEnumConstraint.deploy(c, ports);
		String[][] tt = {{"ES_VLAN_MUX_MOIDENUM", "L1_VLANMUX"}, {"ES_VLAN_MOIDENUM", "L2_VLAN"}, {"ES_VFI_MOIDENUM", "L2_VFI"}, {"NA_MOIDENUM", "-"}};
		for (int t = 0; t < tt.length; t++)
		{
			AxxMOIDEnumConstraint m = new AxxMOIDEnumConstraint(tt[t][0]);
			AxxMOIDEnumConstraint all = (AxxMOIDEnumConstraint) transports(ms, handler(ms, r), tt[t][1]).getConstraint();
			AxxMOIDEnum[] e = all.getAxxValueSet();
			for (int i = 0; i < e.length; i++)
			{
				m.addValue((String) e[i].getValue(), (MOID) e[i].getLabel(), e[i].getDescription());
			}
			AxxMOIDEnumConstraint.deploy(c, m);
		}
	}
}
