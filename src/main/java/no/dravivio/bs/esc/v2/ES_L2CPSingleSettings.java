/*
 * Builds, for the UNI chosen in the model, a table of single-mode L2CP rows, each holding a
 * protocol, a restricted EVC disposition enum and a DaMac value. loadTable caches the rows per UNI
 * MOID in uniDataMap, the same way as the general L2CP table. generateRows fills rows only when
 * the UNI's L2cpMode id is SINGLE, and reads its single-mode table in batches. It turns each UNI
 * disposition into a copy of the base EVC disposition enum, minus the values that do not apply,
 * with a matching default.
 */
package no.dravivio.bs.esc.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.bs.esc.ESAttribute;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.TableRef;

public class ES_L2CPSingleSettings extends UNIContextTable implements ESAttribute {
    // attributes
    private static final String ATTS_ID              = "Id";
    public static final String ATTS_DISP             = "Disposition";
    public static final String ATTS_PROTOCOL         = "Protocol";
    public static final String ATTS_DEST_ADDRESS     = "DaMac";

    /**
     * Column order returned by getAllColumnNames.
     */
    private String[] columns = new String[] {ATTS_ID, ATTS_DISP, ATTS_PROTOCOL, ATTS_DEST_ADDRESS};

    public ES_L2CPSingleSettings(String name, String act) {
        super(name, act);
    }

    @Override
    protected String getRowClassname() {
        return "no.dravivio.im.vines.es.Layer2ControlProtocolEVCSingle";
    }

    public List<String> getAllColumnNames() {
        return Arrays.asList(columns);
    }

    public String getLabel() {
        return "L2CP single settings for EVCs";
    }

    /**
     * Returns MOID to selected UNI
     */
    @Override
    protected Object getCurrentSelectedUNI() {
        Object currentSelection = getModel().getValue("EsCurrentL2CPUNI");
        if(currentSelection instanceof AttributeList) {
            MOID uniMoid = (MOID)((AttributeList)currentSelection).getValue(ATTS_ID);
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
            // generateRows catches its own errors, so a failed read still caches an empty or
            // partial map, and that UNI is not read again while the entry stays.
            Map<MOID, AttributeList> uniRows = uniDataMap.get(selectedUNI);
            if(uniRows == null) {
                HashMap<MOID, AttributeList> rows = generateRows(selectedUNI);
                uniDataMap.put(selectedUNI, rows);
                it = new AxxIteratorWrapper(rows.values());
            } else {
                it = new AxxIteratorWrapper(uniRows.values());
            }
        }
        return it;
    }

    private HashMap<MOID, AttributeList> generateRows(MOID selectedUNI) {
        // LinkedHashMap keeps the NE row order for display.
        HashMap<MOID, AttributeList> holder = new LinkedHashMap<MOID, AttributeList>();
        ManagementServer server;
        try {
            server = getManagementServer();
            AxxEnum l2cpMode = (AxxEnum) server.getAttribute(selectedUNI, "L2cpMode");
            ContId contId = getModel().getContraintContainerId();
            // Any other mode gives an empty table; a null mode throws, which is caught and logged
            // below.
            if (l2cpMode.getId().equals("SINGLE")) {
                TableRef fcpL2cpRef = (TableRef)server.getAttribute(
                        selectedUNI, "Layer2ControlProtocolUNISingle");
                AxxMBTableMBean uniSingleTbl = (AxxMBTableMBean)
                        MBeanProxy.createInstance(fcpL2cpRef.getMoid(), server);
                AxxIterator singleIt =
                        uniSingleTbl.getRowIterator(new String[] {"Protocol", "Disposition"});
                while(singleIt.hasNext()) {
                    Object[] next_n = singleIt.next_n(10);
                    for(int i = 0; i < next_n.length; i++) {
                        MoAttributeList row = (MoAttributeList) next_n[i];
                        AttributeList newRow = new AttributeList(4);
                        newRow.add(ATTS_ID, row.getMOID());
                        newRow.add(row.getAttribute("Protocol"));
                        AxxEnum disp = (AxxEnum) row.getValue("Disposition");
                        // The base enum, value 1, whose constraint supplies the full set of EVC
                        // dispositions that createReducedEnum filters.
                        AxxEnum newDisp = new AxxEnum(1, "EVC_L2_CONTROL_PROT_DISP", contId);
                        AxxEnum daMac = createNotApplicableEnum();

                        // Example: DISCARD removes values 1, 2, 3 and 12 and defaults to 11; PEER
                        // instead removes 11 and defaults to 12.
                        if (disp.getId().equals("DISCARD")) {
                            newDisp = createReducedEnum(newDisp, new int[] {1, 2, 3, 12}, 11);
                        } else if (disp.getId().equals("PEER")) {
                            newDisp = createReducedEnum(newDisp, new int[] {1, 2, 3, 11}, 12);
                        } else if (disp.getId().equals("PASS_TO_EVC")) {
                            // An L1 UNI defaults to 3 and drops 1, 2, 11 and 12; otherwise the
                            // default is 1, only 11 and 12 are dropped, and DaMac becomes the
                            // tunneling MAC.
                            if (isUNIL1(server, selectedUNI)) {
                                newDisp = createReducedEnum(newDisp, new int[] {1, 2, 11, 12}, 3);
                            } else {
                                newDisp = createReducedEnum(newDisp, new int[] {11, 12}, 1);
                                daMac = new AxxEnum("CONTROL_PROT_TUNNELING_MAC", contId);

                            }
                        } else {
                            // An unknown disposition keeps the unfiltered base enum with value 1,
                            // and the row is still added.
                            log.error("Unknown dispostion value");
                        }
                        newRow.add(ATTS_DEST_ADDRESS, daMac);
                        newRow.add(ATTS_DISP, newDisp);
                        holder.put(row.getMOID(), newRow);
                    }
                }
            }
        } catch (Exception e){
            // Any failure is logged and the rows gathered so far are returned.
            log.error("Could not load L2CP mode single properties", e);
        }
        return holder;
    }

    private boolean isUNIL1(final ManagementServer server, final MOID selectedUNI) {
        boolean isL1Uni = false;
        try {
            // CapabilitySet value 1 marks the UNI as L1; any other value does not.
            AxxInteger cp = (AxxInteger) server.getAttribute(selectedUNI, "CapabilitySet");
            if (cp.value() == 1) {
                isL1Uni = true;
            }
        } catch (Exception e) {
            throw new ApplicationException("Could not determine capability set on UNI",e);
        }
        return isL1Uni;
    }

    private AxxEnum createNotApplicableEnum() {
        AxxEnumConstraint con = new AxxEnumConstraint();
        con.addValue(0, "not applicable", "not applicable");
        return new AxxEnum(0, con);
    }

    /**
     * Creates a new enum based on original one, but filtered against parameter
     * @param orgEnum the original enum
     * @param excludeFilter values to exclude
     * @param defValue value for new enums constructor
     * @return the reduced enum
     */
    private AxxEnum createReducedEnum(AxxEnum orgEnum, int[] excludeFilter, int defValue) {
        // Each original value that is not in excludeFilter is copied with its label and
        // description under the same constraint id. defValue is not checked against the filtered
        // set.
        AxxEnum en = new AxxEnum(defValue);
        AxxEnumConstraint orgConstr =  (AxxEnumConstraint) orgEnum.getConstraint();
        AxxEnumConstraint newConstr = new AxxEnumConstraint( orgConstr.getConstraintId() );
        AxxEnum[] valueSet = orgConstr.getAxxValueSet();
        for(int i = 0; i < valueSet.length; i++) {
            AxxEnum tmpEnum = valueSet[i];
            int tmpValue = tmpEnum.value();
            boolean exclude = false;
            for(int j = 0; j < excludeFilter.length; j++) {
                int tmpExclude = excludeFilter[j];
                if(tmpExclude == tmpValue) {
                    exclude = true;
                    break;
                }
            }
            if(!exclude) {
                newConstr.addValue(tmpValue, tmpEnum.getLabel(),  tmpEnum.getDescription());
            }

        }
        // The filtered set is attached as a dynamic constraint, so only the allowed dispositions
        // are offered for this row.
        en.setDynamicConstraint(newConstr);
        return en;
    }

    public boolean validate() {
        return false;
    }
}
