/*
 * Builds a read-only table of L2CP settings for EVCs on the UNI currently chosen in the model.
 * loadTable takes the UNI MOID from getCurrentSelectedUNI and looks it up in the inherited
 * uniDataMap. On a miss, readRowsFromUNI asks the management server for the UNI's layer, its L2CP
 * range table and its L2CP table. It turns each UNI disposition into an EVC disposition enum, a
 * DaMac value and a range string, and caches the rows under that MOID, so later calls reuse them
 * without querying again.
 */
package no.dravivio.bs.esc.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.bs.esc.ESAttribute;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.TableRef;

public class ES_L2CPSettingsImpl extends UNIContextTable implements ESAttribute {

    /**
     * Enum ids for the EVC disposition; the L1 or L2 variant is picked by whether the UNI layer
     * value is 1.
     */
    private static final String EVC_DISP_ENUM_L1         = "EVC_L2_CONTROL_PROT_DISP_L1";
    private static final String EVC_DISP_ENUM_L2         = "EVC_L2_CONTROL_PROT_DISP_L2";
    private static final String EVC_DISP_DISCARD_ENUM    = "EVC_L2_CONTROL_PROT_DISP_DISCARD";
    private static final String EVC_DISP_PEER_ENUM       = "EVC_L2_CONTROL_PROT_DISP_PEER";
    private static final String EVC_DISP_PEER_FWD        = "EVC_L2_CONTROL_PROT_DISP_FWD";
    private static final String ATTS_ID                  = "Id";
    private static final String ATTS_PROT                = "Protocol";
    private static final String ATTS_DISP                = "Disposition";
    private static final String ATTS_RNG                 = "RangeInfo";
    private static final String ATTS_DAMAC               = "DaMac";

    private static final String NE_ATTS_L2CP_RANGE_TABLE = "L2cpRange";
    private static final String NE_ATTS_RANGE_FROM       = "From";
    private static final String NE_ATTS_RANGE_TO         = "To";
    private static final String NE_ATTS_RANGE_ID         = "Range";
    private static final String NE_ATTS_PROT             = "Protocol";
    private static final String NE_ATTS_DISP             = "Disposition";
    private static final String NE_ATTS_L2CP_TABLE       = "Layer2ControlProtocolUNI";
    /**
     * Values of the UNI Disposition enum that the switch in readRowsFromUNI matches; any other
     * value takes the default branch.
     */
    private static final int DISCARD_BY_UNI = 1;
    private static final int PEER_BY_UNI = 2;


    /**
     * Default EVC disposition values: tunnel for non-layer-1 UNIs, forward-unchanged for layer 1.
     */
    private static final int DISP_TUNNEL = 2;
    private static final int DISP_FORWARD_UNCHANGED = 3;

    /**
     * Columns reported by getAllColumnNames; rows also carry RangeInfo and DaMac, which are not
     * listed here.
     */
    private String[] columns = new String[] {ATTS_ID, ATTS_PROT, ATTS_DISP};

    public ES_L2CPSettingsImpl(String name, String act) {
        super(name, act);
    }

    @Override
    protected String getRowClassname() {
        return "dummy";
    }

    public List getAllColumnNames() {
        return Arrays.asList(columns);
    }

    public String getLabel() {
        return "L2CP settings for EVCs";
    }

    /**
     * Returns MOID to selected UNI
     */
    @Override
    protected Object getCurrentSelectedUNI() {
        // Only an AttributeList selection yields a MOID; any other value, including null, gives
        // null, and loadTable then returns an empty table.
        Object currentSelection = getModel().getValue("EsCurrentL2CPUNI");
        if(currentSelection instanceof AttributeList) {
            MOID uniMoid = (MOID) ((AttributeList)currentSelection).getValue(ATTS_ID);
            return uniMoid;
        }
        return null;
    }

    @Override
    protected AxxIterator loadTable() {
        AxxIterator it = EmptyIterator.getInstance();
        Object currentSelection = getCurrentSelectedUNI();
        if(currentSelection instanceof MOID) {
            MOID selectedUNI = (MOID) currentSelection;
            // If readRowsFromUNI throws, nothing is put into the map, so the next loadTable reads
            // the UNI again.
            Map uniRows = (Map) uniDataMap.get(selectedUNI);
            if(uniRows == null) {
                HashMap read_rows = readRowsFromUNI(selectedUNI);
                uniDataMap.put(selectedUNI, read_rows);
                it = new AxxIteratorWrapper(read_rows.values());
            } else {
                it = new AxxIteratorWrapper(uniRows.values());
            }
        }
        return it;
    }

    /**
     * Builds one row per L2CP entry, keyed by that entry's MOID. Any exception is thrown on, so a
     * failure yields an error (and nothing cached) instead of a partial or empty table.
     */
    private HashMap readRowsFromUNI(MOID selectedUNI) {
        HashMap holder = new HashMap();
        AxxIterator l2cpUniRangeIt = null;
        AxxIterator l2cpUniIt = null;
        try {
            // get evc layer
            AxxEnum layer = (AxxEnum) getManagementServer().getAttribute(selectedUNI, "Layer");

            // load range information
            HashMap range_data = new HashMap();
            String[] range_cols = new String[] {NE_ATTS_RANGE_ID, NE_ATTS_RANGE_FROM, NE_ATTS_RANGE_TO};
            TableRef l2cpUniRange = (TableRef) getManagementServer().getAttribute(selectedUNI, NE_ATTS_L2CP_RANGE_TABLE);
            AxxMBTableMBean l2cpUniRangeTable = (AxxMBTableMBean) MBeanProxy.createInstance(l2cpUniRange.getMoid(), getManagementServer());
            l2cpUniRangeIt = l2cpUniRangeTable.getRowIterator(range_cols);
            while(l2cpUniRangeIt.hasNext()) {
                // Rows arrive in batches of up to 10; looping until hasNext is false reads the
                // whole table.
                Object[] next_n = l2cpUniRangeIt.next_n(10);
                for(int i = 0; i < next_n.length; i++) {
                    MoAttributeList next_row = (MoAttributeList) next_n[i];
                    AxxEnum rng = (AxxEnum) next_row.getValue(NE_ATTS_RANGE_ID);
                    L2CPRangeMacAddress from = (L2CPRangeMacAddress) next_row.getValue(NE_ATTS_RANGE_FROM);
                    L2CPRangeMacAddress to = (L2CPRangeMacAddress) next_row.getValue(NE_ATTS_RANGE_TO);
                    // Ranges are keyed by the range enum's int value and hold {from, to}; a
                    // repeated range id overwrites the earlier entry.
                    Integer rng_key = new Integer(rng.value());
                    int[] rng_val = new int[] {from.getValue(), to.getValue()};
                    range_data.put(rng_key, rng_val);
                }
            }

            // load L2CP rows
            String[] cols = new String[] {NE_ATTS_PROT, NE_ATTS_DISP};
            TableRef l2cpUni = (TableRef) getManagementServer().getAttribute(selectedUNI, NE_ATTS_L2CP_TABLE);
            AxxMBTableMBean l2cpUniTable = (AxxMBTableMBean) MBeanProxy.createInstance(l2cpUni.getMoid(), getManagementServer());
            l2cpUniIt = l2cpUniTable.getRowIterator(cols);
            while(l2cpUniIt.hasNext()) {
                Object[] next_n = l2cpUniIt.next_n(10);
                for(int i = 0; i < next_n.length; i++) {
                    MoAttributeList next_row = (MoAttributeList) next_n[i];
                    AxxEnum uni_disp = (AxxEnum) next_row.getValue(NE_ATTS_DISP);

                    // Rows with no Disposition produce no table row at all.
                    if(uni_disp != null) {
                        AxxEnum evc_disp = null;
                        // DaMac stays "not applicable" except in the default branch for a
                        // non-layer-1 UNI.
                        AxxEnum daMac = createNotApplicableEnum();
                        switch(uni_disp.value()) {
                            case DISCARD_BY_UNI:
                                evc_disp = new AxxEnum(EVC_DISP_DISCARD_ENUM, getContraintContainerId());
                                break;
                            case PEER_BY_UNI:
                                // For example, PEER on a layer-1 UNI becomes the FWD id, and on
                                // any other layer the PEER id.
                                evc_disp = (layer != null && layer.value() == 1) ?
                                        new AxxEnum(EVC_DISP_PEER_FWD, getContraintContainerId()) :
                                        new AxxEnum(EVC_DISP_PEER_ENUM, getContraintContainerId());
                                break;
                            default:
                                // Example: on layer 2, eid is the L2 id, the default is 2 (tunnel)
                                // and DaMac becomes the tunneling MAC; on layer 1, eid is the L1
                                // id and the default is 3.
                                String eid = (layer != null && layer.value() == 1) ?
                                        EVC_DISP_ENUM_L1 : EVC_DISP_ENUM_L2;
                                int def = DISP_TUNNEL;
                                if(layer != null && layer.value() == 1) {
                                    def = DISP_FORWARD_UNCHANGED;
                                } else {
                                    daMac = new AxxEnum("CONTROL_PROT_TUNNELING_MAC", getContraintContainerId());
                                }
                                evc_disp = new AxxEnum(def, eid, getContraintContainerId());
                                break;
                        }
                        AttributeList newRow = new AttributeList();
                        newRow.add(ATTS_ID, next_row.getMOID());
                        newRow.add(ATTS_PROT, next_row.getValue(NE_ATTS_PROT));
                        newRow.add(ATTS_DISP, evc_disp);
                        // The protocol enum's value doubles as the range id, so each protocol
                        // value must exist in range_data, except 4.
                        newRow.add(ATTS_RNG, resolveRangeInfo((AxxEnum)next_row.getValue(NE_ATTS_PROT), range_data));
                        newRow.add(ATTS_DAMAC, daMac);
                        // Keyed by the NE row MOID; a duplicate MOID replaces the earlier row.
                        holder.put(next_row.getMOID(), newRow);
                    }
                }
            }
        } catch (Exception e){
            throw new RuntimeException("readGroupsFromUNI " + selectedUNI, e);
        } finally {
            // Both iterators are closed whether or not reading failed; they stay null if the
            // failure came before they were opened.
            if(l2cpUniRangeIt != null) {
                l2cpUniRangeIt.close();
            }
            if(l2cpUniIt != null) {
                l2cpUniIt.close();
            }
        }
        return holder;
    }

    /**
     * A one-value constraint, 0 = "not applicable", used as DaMac where no MAC applies.
     */
    private AxxEnum createNotApplicableEnum() {
        AxxEnumConstraint con = new AxxEnumConstraint();
        con.addValue(0, "not applicable", "not applicable");
        return new AxxEnum(0, con);
    }

    /**
     * Formats a protocol's address range as "0xFF-0xFF" hex bytes. Id 4 instead lists the gaps
     * left by all the other ranges. A range id missing from range_data throws a
     * NullPointerException, which readRowsFromUNI throws on.
     */
    private String resolveRangeInfo(AxxEnum rangeId, HashMap range_data) {
        int rngId = rangeId.value();
        if(rngId == 4) {     // is all others
            return resolveOthers(range_data);
        } else {
            Integer mapKey = new Integer(rngId);
            int[] rng_val = (int[]) range_data.get(mapKey);
            Integer fa = new Integer(rng_val[0]);
            Integer ta = new Integer(rng_val[1]);
            // byteValue keeps only the low 8 bits, so a value of 256 would show the same as 0.
            String fromAddr = "0x" + new ByteArray(new byte[] {fa.byteValue()}).toString().toUpperCase();
            String toAddr = "0x" + new ByteArray(new byte[]{ta.byteValue()}).toString().toUpperCase();
            return fromAddr + "-" + toAddr;
        }
    }

    /**
     * Finds the parts of 0..255 not covered by any range. Ranges are sorted by start in a TreeMap
     * so the gaps can be found in one pass.
     */
    private String resolveOthers(HashMap range_data) {
        TreeMap sorted_by_from = new TreeMap();
        Iterator ranges = range_data.values().iterator();
        while(ranges.hasNext()) {
            int[] next_rng = (int[]) ranges.next();
            int from = next_rng[0];
            int to = next_rng[1];
            Object key = new Integer(from);
            // When two ranges share a start, only the first one met in HashMap order is kept.
            int[] existing = (int[]) sorted_by_from.get(key);
            if(existing == null){
                sorted_by_from.put(new Integer(from), new int[] {from, to});
            }
        }

        String rc = "";
        // start_at is the lowest address not yet covered or reported.
        int start_at = 0;
        Iterator sorted = sorted_by_from.values().iterator();
        while(sorted.hasNext()) {
            int[] next_rng = (int[]) sorted.next();
            int current_start = start_at;
            // A range that begins exactly at start_at leaves no gap; start_at moves past its end.
            if(current_start == next_rng[0]) {      // current section is skipped, continue to next
                start_at = next_rng[1] + 1;
            } else {
                // Example: ranges {0,15} and {32,47}. The first moves start_at to 16. The second
                // gives the gap 16..31 and moves start_at to 48, and the tail below adds 48..255.
                int end_at = next_rng[0] - 1;
                // Both ends must fit in a byte; if not, no gap is added and start_at is not moved.
                if(start_at >= 0 && start_at <= 255 && end_at >= 0 && end_at <= 255) {
                    Integer fa = new Integer(start_at);
                    Integer ta = new Integer(end_at);
                    String fromAddr = "0x" + new ByteArray(new byte[] {fa.byteValue()}).toString().toUpperCase();
                    String toAddr = "0x" + new ByteArray(new byte[]{ta.byteValue()}).toString().toUpperCase();
                    if(!"".equals(rc)) {
                        rc += ", ";
                    }
                    rc += fromAddr + "-" + toAddr;
                    start_at = next_rng[1] + 1;
                }
            }
        }
        // Adds the tail gap up to 255. If the last range ends at 255, start_at is 256 and nothing
        // is added.
        if(start_at <= 255) {
            int end_at = 255;
            Integer fa = new Integer(start_at);
            Integer ta = new Integer(end_at);
            String fromAddr = "0x" + new ByteArray(new byte[] {fa.byteValue()}).toString().toUpperCase();
            String toAddr = "0x" + new ByteArray(new byte[]{ta.byteValue()}).toString().toUpperCase();
            if(!"".equals(rc)) {
                rc += ", ";
            }
            rc += fromAddr + "-" + toAddr;
        }
        // An empty result means the ranges cover all of 0..255.
        if("".equals(rc)) {
            return "no ranges";
        } else {
            return rc;
        }
    }

    public boolean validate() {
        return false;
    }
}
