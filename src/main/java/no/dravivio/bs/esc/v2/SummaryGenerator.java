/*
 * Builds HTML summary pages from a workflow model, one for an Ethernet service and one for a
 * single UNI. generateESSummary writes the service's basic settings. For each selected UNI row it
 * points the model's current-UNI values at that row, then runs a fixed chain of section writers
 * that append into a per-UNI StringBuilder. These builders are gathered in a TreeMap keyed by the
 * UNI's MOID, so UNIs are emitted in key order with alternating background colors.
 * generateUNISummary writes its basic settings straight into the output, then appends an L2CP
 * protocol table. Within each UNI, generateUniInfo must run first because it returns the MOID that
 * the later writers and the map use.
 */
package no.dravivio.bs.esc.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.bs.esc.ESAttribute;
import no.dravivio.bs.esc.UNIContextAttribute;
import no.dravivio.bs.esc.UNISelectionTable;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Has only static methods and no fields, so each summary call builds its own buffer and shares no
 * state with other calls.
 */
public class SummaryGenerator {

    /**
     * Opens the document; generateESSummary appends the matching closing body and html tags as its
     * last step.
     */
    private static void generateHtmlStart(StringBuffer sb)
    {
        sb.append("<html>\n");
        sb.append("<body>\n");
    }

    /**
     * Full-width banner: a one-cell table with bold white text on the darker blue background; the
     * header text is appended as given.
     */
    private static void generateH1Header(StringBuffer sb, String header)
    {
        sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#8CABC8\" width=\"100%\" border=\"0\">\n");
        sb.append("<tr>\n<td width=\"100%\"><font color=\"#FFFFFF\"><b>" + header + "</b></font></td>\n</tr>\n");
        sb.append("</table>\n");
    }

    /**
     * Section heading: a one-cell bold table on the lighter background, placed above each block of
     * rows.
     */
    private static void generateH2Header(StringBuffer sb, String header)
    {
        sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
        sb.append("<tr>\n<td><font><b>" + header + "</b></font></td>\n</tr>\n");
        sb.append("</table>\n");
    }

    /**
     * Pairs names and values by index. The loop runs to names.size(), so values needs at least as
     * many entries, or get throws IndexOutOfBoundsException. Example: names ["Service Name"] and
     * values ["es1"] give one row with a bold 30% label cell and a value cell.
     */
    private static void generateNameValueTable(StringBuffer sb, List<String> names, List<String> values)
    {
        sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");

        for (int i = 0; i < names.size(); i++) {
            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append(names.get(i)).append("</b></td>\n");
            sb.append("<td nowrap=\"true\" align=\"left\">").append(values.get(i)).append("</td>\n");
            sb.append("</tr>\n");
        }

        sb.append("</table>\n");
    }

    /**
     * Any exception raised while building is rethrown as an EnvironmentException that is given
     * only the original message.
     */
    public static String generateESSummary(WFModel model)
    {
        // Starts with room for 1000 characters; the buffer grows as the per-UNI tables are
        // appended.
        StringBuffer sb = new StringBuffer(1000);

        try
        {
            generateHtmlStart(sb);
            generateH1Header(sb, "Ethernet Service Summary");
            generateH2Header(sb, "Basic Settings");

            List<String> names = new ArrayList<String>();
            List<String> values = new ArrayList<String>();

            // These labels pair by position with the attribute names below, so both must keep the
            // same order and length.
            names.add("Service Name");
            names.add("Description");
            names.add("CE-VLAN ID preservation");
            names.add("CE-CoS preservation");

            String[] basicAttName = {"EsName", "EsDescription", "CeVlanIdPreservation", "CeVlanCosPreservation"};
            for (int i = 0; i < basicAttName.length; i++) {
                // A null model value gives an empty cell instead of being passed to prettyPrint.
                String pretty = "";
                Object value = model.getValue(basicAttName[i]);
                if (value != null) pretty = Committable.prettyPrint(value);
                values.add(pretty);

            }

            generateNameValueTable(sb, names, values);
            generateH2Header(sb, "Included UNIs");

            // One outer table with a single row; every per-UNI table is appended inside that row.
            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
            sb.append("<tr>\n");

            // The TreeMap has no comparator, so MOID keys are ordered by their natural ordering.
            // If two rows yield the same MOID, the later builder replaces the earlier one.
            TreeMap<MOID, StringBuilder> uniInfoHolder = new TreeMap<MOID, StringBuilder>();

            // The selected-UNI attribute is cast to UNISelectionTable, and its value is used as an
            // AxxIterator over the selected rows.
            UNISelectionTable selected = (UNISelectionTable) model.getAttribute("EsSelectedUnis");
            AxxIterator rows = (AxxIterator) selected.getValue();
            while (rows.hasNext()) {
                // Rows are fetched in batches of up to 10 until the iterator reports no more.
                Object[] next_n = rows.next_n(10);
                for (int i = 0; i < next_n.length; i++) {
                    StringBuilder uniSb = new StringBuilder();
                    AttributeList uniRow = (AttributeList) next_n[i];
                    // Both current-UNI values are set to this row's Id before any section writer
                    // runs, so the model is positioned on the row being written.
                    model.set("EsCurrentUNI", uniRow.getValue("Id"));
                    model.set("EsCurrentBWPUNI", uniRow.getValue("Id"));

                    // Must come first: the MOID it returns is passed to every later writer and
                    // becomes the map key.
                    MOID currentUNI = generateUniInfo(model, uniSb, uniRow);
                    generateTargetRateLimitation(model, uniSb, uniRow, currentUNI);
                    generateUniCeVlanIdMapping(model, uniSb, currentUNI);
                    generateBandwidthAssignment(model, uniSb, uniRow, currentUNI);
                    generateTransport(model, uniSb, uniRow, currentUNI);
                    generateTransportCosMapping(model, uniSb, uniRow, currentUNI);
                    uniInfoHolder.put(currentUNI, uniSb);
                }
            }

            // Values come out in ascending MOID order, which sets the order of UNIs on the page.
            Iterator<StringBuilder> uniInfoIter = uniInfoHolder.values().iterator();
            int uniCnt = 0;
            String[] tableColors = {"#FFFFFF", "#F8F8F8"};
            while (uniInfoIter.hasNext()) {
                StringBuilder b = uniInfoIter.next();

                // Colors alternate by position: uniCnt 0 gives #FFFFFF, 1 gives #F8F8F8, 2 gives
                // #FFFFFF again.
                int colSelect = uniCnt % 2;
                String clr = tableColors[colSelect];
                sb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" bgcolor=\"" + clr + "\" border=\"0\">\n");
                sb.append(b.toString());
                sb.append("</table>\n");
                uniCnt++;
            }

            // Closes the single row and the outer table opened before the UNI loop.
            sb.append("</tr>\n");
            sb.append("</table>\n");

            sb.append("</body>\n</html>\n");

        } catch (Exception e) {
            throw new EnvironmentException(e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Reads the model's EsCosMapping enum and casts its label to an AttributeList. Only that
     * list's Id is shown, as the CoS Mapping row.
     */
    private static void generateTransportCosMapping(WFModel model, StringBuilder uniSb, AttributeList uniRow, MOID currentUNI)
    {
        generateTableSection(uniSb, "Cos Level to Transport Technology Settings");

        AxxAttributeListEnum cosMapping = (AxxAttributeListEnum) model.getValue("EsCosMapping");
        AttributeList transportAtts = (AttributeList) cosMapping.getLabel();

        Object cosMapName = transportAtts.getValue("Id");
        generateTableSectionRow(uniSb, "CoS Mapping", pp(cosMapName));
    }

    /**
     * Shows the transport type, the chosen transport's Id, and, for one type, the VLAN settings.
     */
    private static void generateTransport(WFModel model, StringBuilder uniSb, AttributeList uniRow, MOID currentUNI)
    {
        generateTableSection(uniSb, "Transport Settings");

        AxxEnum transportType = (AxxEnum) model.getValue("EsTransportType");
        generateTableSectionRow(uniSb, "Transport Type", pp(transportType));

        AxxAttributeListEnum transport = null;
        // An enum value of 5 reads the transport from EsTransportVFI; any other value reads it
        // from EsTransport.
        if (transportType.value() == 5) {
            transport = (AxxAttributeListEnum) model.getValue("EsTransportVFI");
        } else {
            transport = (AxxAttributeListEnum) model.getValue("EsTransport");
        }
        // The enum's label carries the transport's attributes; only its Id is printed.
        AttributeList transportAtts = (AttributeList) transport.getLabel();

        Object transportName = transportAtts.getValue("Id");
        generateTableSectionRow(uniSb, "Transport", pp(transportName));

        // The VLAN ID and Push VLAN Tag rows are written only when the type's value is 2.
        if (transportType.value() == 2) {
            Object vlanId = model.getValue("EsVlanId");
            generateTableSectionRow(uniSb, "VLAN ID", pp(vlanId));

            // Cast to Boolean, so the model must hold a Boolean or null here.
            Boolean pushVlanId = (Boolean) model.getValue("EsPushVlanTag");
            generateTableSectionRow(uniSb, "Push VLAN Tag", pp(pushVlanId));
        }
    }

    /**
     * Writes one nested four-column row with only the second cell filled, for example "Target Rate
     * Limitation : X". The value is read from the selection row, not from the model.
     */
    private static void generateTargetRateLimitation(WFModel model, StringBuilder uniSb, AttributeList next, MOID currentUNI)
    {
        String trlTxt = Committable.prettyPrint(next.getValue("TargetRateLimitation"));
        String targetInfo = "Target Rate Limitation" + " : " + trlTxt;

        uniSb.append("<tr>\n");
        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
        uniSb.append("<tr>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"2%\"></td>\n");
        // The label and value go into a single 28% cell rather than separate name and value cells.
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"28%\">" + targetInfo + "</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\"></td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\"></td>\n");
        uniSb.append("</tr>\n");
        uniSb.append("</table>\n");
        uniSb.append("</tr>\n");
    }


    /**
     * Shows the default-mapping flag and the default service id for this UNI, then one table row
     * per CE-VLAN mapping entry.
     */
    private static void generateUniCeVlanIdMapping(WFModel model, StringBuilder uniSb, MOID currentUNI)
    {
        // These attributes hold a value per UNI, so they are read with currentUNI as the key.
        UNIContextAttribute defCeVlanUse = (UNIContextAttribute) model.getAttribute("EsUniDefaultCeVlansEnabled");
        UNIContextAttribute defServiceId = (UNIContextAttribute) model.getAttribute("EsUniDefaultCeVlansServiceId");

        ESAttribute ceVlanTbl = (ESAttribute) model.getAttribute("EsUniCeVlans");
        // The rows are read to the end, which caches them, the existing ones too, for getAddMap.
        AxxIterator loaded = (AxxIterator) ceVlanTbl.getValue();
        while (loaded.hasNext()) loaded.next_n(25);

        // The add map is keyed by UNI MOID, and its inner map's values are the row AttributeLists.
        // The code expects an entry for currentUNI, because it calls values() on the result
        // without a null check.
        Map current = (Map) ceVlanTbl.getAddMap().get(currentUNI);
        Object[] rowData = current.values().toArray();

        // Five columns per entry, in the same order as the header cells written by
        // generateTableSectionCeVlanTable.
        String[][] CE_VLAN_DATA = new String[rowData.length][5];
        for (int j = 0; j < rowData.length; j++) {
            AttributeList row = (AttributeList) rowData[j];
            CE_VLAN_DATA[j][0] = Committable.prettyPrint(row.getValue("FromCeVlanId"));
            CE_VLAN_DATA[j][1] = Committable.prettyPrint(row.getValue("ToCeVlanId"));
            CE_VLAN_DATA[j][2] = Committable.prettyPrint(row.getValue("ServiceId"));
            CE_VLAN_DATA[j][3] = Committable.prettyPrint(row.getValue("RelayCeVlanId"));
            CE_VLAN_DATA[j][4] = Committable.prettyPrint(row.getValue("RelayCeVlanEnable"));
        }

        generateTableSection(uniSb, "CE-VLAN ID to EVC mapping");

        String name = "Use Default Mapping";
        // The flag is shown with toString, while the service id below goes through prettyPrint.
        String value1 = defCeVlanUse.getValue(currentUNI).toString();
        generateTableSectionRow(uniSb, name, value1);

        name = "Default Service Id";
        value1 = Committable.prettyPrint(defServiceId.getValue(currentUNI));
        generateTableSectionRow(uniSb, name, value1);

        // Adds a spacer between the default settings and the mapping table.
        generateEmptyTableSectionRow(uniSb);
        generateTableSectionCeVlanTable(uniSb, CE_VLAN_DATA);
    }

    /**
     * Writes a header row and then one row per entry. An empty array gives a table with only the
     * header.
     */
    private static void generateTableSectionCeVlanTable(StringBuilder uniSb, String[][] CE_VLAN_DATA)
    {
        uniSb.append("<tr>\n");
        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");

        uniSb.append("<tr>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">From CE-VLAN ID</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">To CE-VLAN ID</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\">Service Name</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\">Relay CE-VLAN ID</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\">Relay CE-VLAN Enable</td>\n");
        uniSb.append("</tr>\n");

        for (int j = 0; j < CE_VLAN_DATA.length; j++) {
            String[] row = CE_VLAN_DATA[j];
            uniSb.append("<tr>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\"></td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + row[0] + "</td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + row[1] + "</td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + row[2] + "</td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + row[3] + "</td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + row[4] + "</td>\n");
            uniSb.append("</tr>\n");
        }
        uniSb.append("</table>\n");
        uniSb.append("</tr>\n");
    }

    /**
     * An empty nested table inside a row, used only as vertical space.
     */
    private static void generateEmptyTableSectionRow(StringBuilder uniSb)
    {
        uniSb.append("<tr>\n");
        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
        uniSb.append("</table>\n");
        uniSb.append("</tr>\n");
    }

    /**
     * A nested three-cell table: a 10% indent, a 20% name cell and a 70% value cell. Both strings
     * are inserted as given.
     */
    private static void generateTableSectionRow(StringBuilder uniSb, String name, String value)
    {
        uniSb.append("<tr>\n");
        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");

        uniSb.append("<tr>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">" + name + "</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"70%\">" + value + "</td>\n");
        uniSb.append("</tr>\n");

        uniSb.append("</table>\n");
        uniSb.append("</tr>\n");
    }

    /**
     * A nested two-cell table: a 2% indent and a 98% title cell that opens a section within a UNI
     * block.
     */
    private static void generateTableSection(StringBuilder uniSb, String blockName)
    {
        uniSb.append("<tr>\n");
        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
        uniSb.append("<tr>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"2%\"></td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"98%\">" + blockName + "</td>\n");
        uniSb.append("</tr>\n");
        uniSb.append("</table>\n");
        uniSb.append("</tr>\n");
    }

    /**
     * Writes a bold header of all UNI label attributes joined with &nbsp; and returns the label's
     * Id as the UNI key.
     */
    private static MOID generateUniInfo(WFModel model, StringBuilder uniSb, AttributeList next)
    {
        // The UNI column holds an enum whose label is an AttributeList; that list's Id is the MOID
        // returned to the caller.
        AxxAttributeListEnum uniInfo = (AxxAttributeListEnum) next.getValue("UNI");
        AttributeList uniData = (AttributeList) uniInfo.getLabel();
        MOID currentUNI = (MOID) uniData.getValue("Id");
        String UNI_INFO = "";

        // Every attribute in the label, including Id, is pretty-printed and followed by &nbsp;.
        // For example, two attributes "p1" and "x" give "p1&nbsp;x&nbsp;", with a trailing
        // separator.
        for (int j = 0; j < uniData.size(); j++) {
            String pretty = Committable.prettyPrint(uniData.getAttribute(j).getValue());
            UNI_INFO += pretty + "&nbsp;";
        }
        uniSb.append("<tr>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"100%\"><b>" + UNI_INFO + "</b></td>\n");
        uniSb.append("</tr>\n");
        return currentUNI;
    }

    /**
     * The row's target rate limitation decides the layout: either one ingress profile with its CoS
     * level, or a CoS profile followed by a per-CoS table.
     */
    private static void generateBandwidthAssignment(WFModel model, StringBuilder uniSb, AttributeList uniRow, MOID currentUNI)
    {
        generateTableSection(uniSb, "UNI Bandwidth Profiles");

        AxxEnum trl_level = (AxxEnum) uniRow.getValue("TargetRateLimitation");
        // TRL_UNI and TRL_UNI_EVC both read the profile and CoS level from the selection row. Any
        // other level also calls generateCosBandwidthProfiles.
        if ((trl_level.value() == UNISelectionTableImpl.TRL_UNI) || (trl_level.value() == UNISelectionTableImpl.TRL_UNI_EVC)) {
            AxxStringEnum bwp = (AxxStringEnum) uniRow.getValue("IngressBandwidthProfile");
            AxxEnum cosLevel = (AxxEnum) uniRow.getValue("CoSLevel");

            generateTableSectionRow(uniSb, "Ingress BWP", pp(bwp));
            generateTableSectionRow(uniSb, "Cos Level", pp(cosLevel));
        } else {
            AxxStringEnum cosProfile = (AxxStringEnum) uniRow.getValue("CosProfile");
            generateTableSectionRow(uniSb, "Cos BWP", pp(cosProfile));
            generateCosBandwidthProfiles(model, uniSb, currentUNI);
        }
    }

    /**
     * Lists the per-CoS rows stored for this UNI in the EsUNI_BWP_COS table's add map, one row per
     * entry, in the inner map's iteration order.
     */
    private static void generateCosBandwidthProfiles(WFModel model, StringBuilder uniSb, MOID currentUNI)
    {
        generateTableSection(uniSb, "Cos Bandwidth Profiles");

        uniSb.append("<tr>\n");
        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");

        uniSb.append("<tr>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">Cos Type Values</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\">Ingress BWP</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\">Cos Level</td>\n");
        uniSb.append("</tr>\n");

        ES_BWPCosSettingsImpl table = (ES_BWPCosSettingsImpl) model.getAttribute("EsUNI_BWP_COS");
        Map<MOID, Map<MOID, AttributeList>> addMap = table.getAddMap();

        Map<MOID, AttributeList> rows = addMap.get(currentUNI);
        // A UNI with no entry in the add map still gets the header row and a closed table, but no
        // data rows.
        if (rows != null) {

            Iterator<AttributeList> sIt = rows.values().iterator();
            while (sIt.hasNext()) {
                AttributeList modelRow = sIt.next();
                Object cosTypeValues = modelRow.getValue("CosTypeValues0to31");
                Object bwp = modelRow.getValue("IngressBandwidthProfile");
                Object cosLevel = modelRow.getValue("CoSLevel");
                uniSb.append("<tr>\n");
                uniSb.append("<td nowrap=\"true\" align=\"left\"></td>\n");
                uniSb.append("<td nowrap=\"true\" align=\"left\">" + pp(cosTypeValues) + "</td>\n");
                uniSb.append("<td nowrap=\"true\" align=\"left\">" + pp(bwp) + "</td>\n");
                uniSb.append("<td nowrap=\"true\" align=\"left\">" + pp(cosLevel) + "</td>\n");
                uniSb.append("</tr>\n");
            }
        }
        uniSb.append("</table>\n");
        uniSb.append("</tr>\n");
    }

    /**
     * Writes a storm-protection section for the given UNI from the EsUniStormProtection add map,
     * with one data row per entry.
     */
    private static void generateESStormProtection(WFModel model, StringBuilder uniSb, MOID cuni)
    {
        generateTableSection(uniSb, "Storm Protection");

        uniSb.append("<tr>\n");
        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");

        uniSb.append("<tr>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"0%\"></td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\">Storm Protection</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\">Enable</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\">Max Information Rate</td>\n");
        uniSb.append("</tr>\n");

        ES_StormProtectionSettings modelStormTbl = (ES_StormProtectionSettings) model.getAttribute("EsUniStormProtection");
        // Here the lookup result is used directly, so an entry for cuni must be present.
        Map<MOID, AttributeList> rows = modelStormTbl.getAddMap().get(cuni);

        Iterator<AttributeList> sIt = rows.values().iterator();
        while (sIt.hasNext()) {
            AttributeList modelRow = sIt.next();
            AxxEnum stormProt = (AxxEnum) modelRow.getValue("StormProtection");
            // Unboxed to int, so a null MaxInformationRate throws NullPointerException.
            int mir = (Integer) modelRow.getValue("MaxInformationRate");
            Boolean enable = (Boolean) modelRow.getValue("Enable");

            uniSb.append("<tr>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\"></td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + pp(enable) + "</td>\n");
            // The rate is shown with a Kbps suffix; for example, 2000 prints as "2000 Kbps".
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + mir + " Kbps" + "</td>\n");
            uniSb.append("</tr>\n");
        }
        uniSb.append("</table>\n");
        uniSb.append("</tr>\n");
    }

    /**
     * Public shorthand for Committable.prettyPrint, used by the section writers.
     */
    public static String pp(Object value)
    {
        return Committable.prettyPrint(value);
    }

    /**
     * Any exception is replaced by an AssertionError with a fixed message, so the original
     * exception and its message are not carried on.
     */
    public static String generateUNISummary(WFModel model)
    {
        StringBuffer sb = new StringBuffer();

        try {
            // Unboxed to int; the value 2 switches the flow-classification label to
            // "Encapsulation".
            int switchMode = (Integer) model.getValue("SystemBridgeMode");

            // Labels and attribute names are parallel arrays paired by index, so they must keep
            // the same order and length.
            String[] basicAttLabels = {"UNI Name", "UNI Port", "Untagged VLAN ID", "Service Multiplexing/Bundling"};
            String[] basicAttName = {"UniName", "UniPortValue", "UniUntaggedVlan", "UniBundling"};

            sb.append("<html>\n<body>\n");

            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#8CABC8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td width=\"100%\"><font color=\"#FFFFFF\"><b>UNI Summary</b></font></td>\n</tr>\n");
            sb.append("</table>\n");
            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td><font><b>Basic Settings</b></font></td>\n</tr>\n");
            sb.append("</table>\n");
            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");

            // Unboxed in the if, so a null value throws. When true, a Port Layer row comes before
            // the basic rows.
            Boolean edit_layer = (Boolean) model.getValue("UniEditLayer");
            if (edit_layer) {
                Object value = model.getValue("UniLayer");
                sb.append("<tr>\n");
                sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append("Port Layer").append("</b></td>\n");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(Committable.prettyPrint(value)).append("</td>\n");
                sb.append("</tr>\n");
            }

            for (int i = 0; i < basicAttName.length; i++) {
                String pretty = "";
                Object value = model.getValue(basicAttName[i]);
                // A null value leaves the cell empty, as in the service summary.
                if (value != null) pretty = Committable.prettyPrint(value);
                sb.append("<tr>\n");
                sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append(basicAttLabels[i]).append("</b></td>\n");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(pretty).append("</td>\n");
                sb.append("</tr>\n");
            }

            String def_pri_value = "";
            // The cell shows the enum's label directly rather than going through prettyPrint.
            AxxEnum def_pri_enum = (AxxEnum) model.getValue("UniDefaultPortPriority");
            def_pri_value = def_pri_enum.getLabel();
            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>Default Port Priority</b></td>\n");
            sb.append("<td nowrap=\"true\" align=\"left\">").append(def_pri_value).append("</td>\n");
            sb.append("</tr>\n");

            // The system-level flag decides whether the UNI's flow-classification row is shown at
            // all.
            Boolean edit_flowclass = (Boolean) model.getValue("SystemFlowClassification");
            if (edit_flowclass) {
                Object value = model.getValue("UniFlowClassification");
                sb.append("<tr>\n");
                sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>");
                // The same model value is shown under either label; only the label depends on the
                // bridge mode.
                if (switchMode == 2)
                    sb.append("Encapsulation");
                else
                    sb.append("Flow Classification");
                sb.append("</b></td>\n");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(Committable.prettyPrint(value)).append("</td>\n");
                sb.append("</tr>\n");
            }

            sb.append("</table>\n");

            // Appended after the basic-settings table is closed; this method returns without
            // closing body or html.
            generateL2CPSingleSummary(model, sb);

        } catch (Exception e) {
            throw new AssertionError("Failed to generate UNI summary page");
        }
        return sb.toString();
    }

    /**
     * Writes the L2CP heading, then a table of protocol and disposition pairs read from the
     * UNI_L2CP_Settings_Single iterator.
     */
    private static void generateL2CPSingleSummary(WFModel model, StringBuffer sb)
    {
        sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
        sb.append("<tr>\n<td><font><b>L2CP Settings</b></font></td>\n</tr>\n");
        sb.append("</table>\n");
        sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
        // The header row opened here stays open while the header cells and each data row are
        // appended, and it is closed together with the table at the end.
        sb.append("<tr>\n");

        sb.append("<td nowrap=\"true\" align=\"left\"><b>Protocol</b></td>");
        sb.append("<td nowrap=\"true\" align=\"left\"><b>Disposition</b></td>");

        AxxIterator l2cpIter = (AxxIterator) model.getValue("UNI_L2CP_Settings_Single");
        while (l2cpIter.hasNext()) {
            // Rows are fetched in batches of up to 10 until the iterator is exhausted, as in the
            // UNI loop of the service summary.
            Object[] next_n = l2cpIter.next_n(10);
            for (int i = 0; i < next_n.length; i++) {
                AttributeList next_row = (AttributeList) next_n[i];

                AxxEnum prot = (AxxEnum) next_row.getValue("Protocol");
                AxxEnum disp = (AxxEnum) next_row.getValue("Disposition");

                String protStr = Committable.prettyPrint(prot);
                String dispStr = Committable.prettyPrint(disp);
                sb.append("<tr>");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(protStr).append("</td>");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(dispStr).append("</td>");
                sb.append("</tr>\n");
            }
        }
        sb.append("</tr></table>\n");
    }
}
