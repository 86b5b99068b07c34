/*
 * Keeps an editable table of the UNIs selected for one Ethernet service, with each row held as an
 * AttributeList in dataMap under a generated MOID. addRow gives a row its id, a UNI choice list
 * and its first derived values. editRow, setValue and the row iterator from getValue all merge
 * edits through transformRowAtts, which rereads UNI attributes from the management server when the
 * chosen UNI changes and then derives the rate limitation, CoS and bandwidth-profile enums from
 * the target rate limitation. validateForUNI and validateForBWP walk the rows through getValue and
 * write their error text, or null, into model attributes. The UNI choice list is built once per
 * instance and reused for every later row.
 */
package no.dravivio.bs.esc.v2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.bs.esc.UNISelectionTable;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;

import org.apache.commons.collections.Transformer;

/**
 * Serves as a model attribute whose value is the row set, as a table view giving column names and
 * add/delete/edit maps, and as the UNI selection table type.
 */
public class UNISelectionTableImpl extends ModelAttribute implements TableView, WFTable, UNISelectionTable{

    // Columns
    public static final String ATT_UNI = "UNI";
    /**
     * Column and row attribute names used as AttributeList keys; RowDirty (Boolean) forces a
     * reload of UNI data the next time the row passes through transformRowAtts.
     */
    public static final String ATT_ENCAP = "Encapsulation";
    public static final String ATT_ENCAP_LBL = "EncapsulationLabel";
    public static final String ATT_TARGET_RL = "TargetRateLimitation";
    public static final String ATT_COS_TYPE = "CosType";
    public static final String ATT_COS_PROF = "CosProfile";
    public static final String ATT_IN_BWP = "IngressBandwidthProfile";
    public static final String ATT_EG_BWP = "EgressBandwidthProfile";
    public static final String ATT_IN_CTP = "IngressColourToPriorityMapping";
    public static final String ATT_EG_CTP = "EgressColourToPriorityMapping";
    public static final String ATT_NOF_EVCS = "NoOfConfiguredEVCs";
    public static final String ATT_IN_PPD = "IngressPPData";
    public static final String ATT_EG_PPD = "EgressPPData";

    // Action attributes
    public static final String ATT_ROW_DIRTY = "RowDirty"; // True if updating EVC as a whole, or if uni actually has changed 
    
    /**
     * Stored per row from the UNI's current total ingress and egress CIR; checkProfileLimits
     * subtracts the chosen one from the port limit when the target is TRL_UNI_EVC.
     */
    private static final String ATT_USED_IN_CIR = "UsedIngressCir";
    private static final String ATT_USED_EG_CIR = "UsedEgressCir";

    /**
     * UNI attribute read from the management server and copied onto the row under the same name.
     */
    public static final String UNI_ATT_LAYER = "Layer";

    // Private BWP attributes
    public static final String PP_KEY_NAME = "Name";
    /**
     * Keys of the map built by createPPDefaultValues and of the private template data read by
     * checkProfileLimits.
     */
    public static final String PP_KEY_CBS = "Cbs";
    public static final String PP_KEY_CIR = "Cir";
    public static final String PP_KEY_EBS = "Ebs";
    public static final String PP_KEY_EIR = "Eir";
    public static final String PP_KEY_CM = "ColourMode";
    public static final String PP_KEY_CF = "CouplingFlag";
    public static final String PP_KEY_RA = "RedAdmission";

    // RateLimitationTargets
    public static final int TRL_UNI = 1;
    /**
     * Target rate limitation values compared against AxxEnum.value(): 1 UNI, 2 UNI plus CoS, 3 UNI
     * plus EVC, 4 UNI plus EVC plus CoS; 2 and 4 are the CoS-based targets throughout.
     */
    public static final int TRL_UNI_COS = 2;
    public static final int TRL_UNI_EVC = 3;
    public static final int TRL_UNI_EVC_COS = 4;

    // Encapsulation value marking a conflict with existing encapsulation settings
    public static final int ILLEGAL_ENCAPSULATION = 100;

    /**
     * Row key for the priority level enum; it is not in the displayed columns.
     */
    private static final String ATT_COS_LEVEL = "CoSLevel";
    public static final String ATT_L2CP_MODE = "L2cpMode";
    
	// The columns to display
    private String[] columns = new String[]{
            "Id" // Hidden
            ,ATT_UNI
            ,ATT_ENCAP
            ,ATT_ENCAP_LBL
            ,ATT_TARGET_RL
            ,ATT_COS_TYPE
            ,ATT_COS_PROF
    };

	/**
	 * The service object: its resource id is the third part of every row MOID and the source of
	 * the container id for enum constraints, and queryAllUNIs is invoked on it.
	 */
	private MOID ethServ = null;

	/**
	 * Only ever increases, so row ids stay unique within this table even after rows are deleted.
	 */
	private int idSeqNum = 0;

	/**
	 * Row store keyed by the row MOID also held in each row's "Id" attribute; getAddMap hands out
	 * this same map, so callers see all later changes.
	 */
	private Map<MOID, AttributeList> dataMap = new HashMap<MOID, AttributeList>();

	/**
	 * ethServ must be non-null before the first addRow, since createMoid and transformRowAtts
	 * dereference it.
	 */
	public UNISelectionTableImpl(MOID ethServ, String name, String act) {
        super(name, act, null);
        this.ethServ = ethServ;
    }

    /**
     * Column order starts with the hidden "Id" column, followed by UNI, encapsulation,
     * encapsulation label, target rate limitation, CoS type and CoS profile.
     */
    public List<String> getAllColumnNames() {
        return Arrays.asList(columns);
    }

    /**
     * Every row counts as an addition; the delete set and edit map below are always new empty
     * collections, so no deletions or edits are reported separately.
     */
    public Map<MOID, AttributeList> getAddMap() {
        return dataMap;
    }

    public Set<MOID> getDeleteSet() {
        return new HashSet<MOID>();
    }

    public Map<MOID, Map<MOID, AttributeList>> getEditMap() {
        return new HashMap<MOID, Map<MOID,AttributeList>>();
    }

    public String getLabel() {
        return "Selected UNIs";
    }

    /**
     * Runs each row through editRow with itself as the edit, so a row with RowDirty true gets its
     * UNI data reloaded and cleared of the flag before it is handed out.
     */
    public class GetRowsTransformer implements Transformer {
        public Object transform(Object arg0) {
            AttributeList arg = (AttributeList)arg0;
            editRow(arg);
            return arg;
        }
    }

    @Override
    public Object getValue() {
        // The iterator is lazy: transformation, and any reload from the management server, happens
        // as rows are fetched, not when getValue is called.
        return new AxxIteratorWrapper(dataMap.values().iterator(), new GetRowsTransformer());
    }

    /**
     * Adds the UNI
     * 
     * Creates an ID and adds all parameters necessary for row data
     * 
     * @param newRow
     * @return - ID of new row
     */
    public MOID addRow(AttributeList newRow) {
        // Id is set before initRowAttributes so later editRow calls on this row can find it; the
        // row is stored only after its UNI enum and derived values exist.
        MOID rowId = createMoid();
            newRow.set("Id", rowId);
            initRowAttributes(newRow);
            dataMap.put(rowId, newRow);
        return rowId;
    }

    private MOID createMoid() {
        // Builds ids of the form class "SELECTED_UNI_CLASS", index "#n", resource id of the
        // service; the first row gets "#0", the second "#1".
        MOID moid = new MOID("SELECTED_UNI_CLASS", "#" + idSeqNum, ethServ.getResourceId());
        idSeqNum ++;
        return moid;
    }

    /**
     * Creates an id for a new row.
     * 
     * @param row - inputed row
     * @param seqNum - number of row added, not used
     * 
     * @return the id of the row
     */
    public MOID createRowId(AttributeList row, int seqNum) {
        // Both arguments are ignored; each call uses up a sequence number just as addRow does.
        return createMoid();
    }

    /**
     * Removes a UNI of selected.
     */
    public void deleteRow(MOID rowId) {
        // Removing an unknown id does nothing; a later editRow with that id is then ignored.
        dataMap.remove(rowId);
    }

    /**
     * Applies the attributes of the given row to the stored row with the same id,
     * after doing the value transformations.
     * 
     * @param newRow - row data, must contain the "Id" attribute
     */
    public void editRow(AttributeList newRow) {
        // Get id
        Attribute id = newRow.getAttribute("Id");
        // A missing Id attribute or a null MOID value is a caller error and raises a
        // RuntimeException rather than being skipped.
        if (id == null)
            throw new RuntimeException("No ID in Attribute List");
        MOID rowId = (MOID) id.getValue();
        if (rowId == null)
            throw new RuntimeException("No MOID value in ID attribute");
        
        // Get editable row data
        AttributeList currentRow = dataMap.get(rowId);        
        // An id no longer in the table (e.g. a deleted row) is ignored.
        if (currentRow == null)
            return;
        
        // Do value transformations
        transformRowAtts(newRow, currentRow);
        
        // transformRowAtts writes its derived values into newRow, so this merge copies both the
        // caller's changes and those derived values; each attribute replaces the same-named one in
        // the stored row.
        if (currentRow != null) {
            for (int i = 0; i < newRow.size(); i++) {
                Attribute newAtt = (Attribute) newRow.get(i);
                currentRow.removeAttribute(newAtt.getName());
                currentRow.add(newAtt);
            }
        }
    }

    /**
     * Clears the transport type attribute and edits the row given as value.
     * 
     * Call to base class disabled.
     */
    @Override public void setValue(Object value) {
        // Clear the transport type attribute
        ModelAttribute tt = getModel().getAttribute("EsTransportType");
        // The transport type attribute is cleared before the edit, so any change to the UNI rows
        // resets the service's transport type choice.
        tt.clear();
        
        AttributeList newList = (AttributeList)value;
        editRow(newList); 
    }

    /**
     * Causes Rows UNI selection and TRF function to be recalculated on next table save.
     * Works by setting the action attributes ROW_DIRTY.
     */
    protected void setRowsDirty() {
        // Only flags rows; nothing is reloaded until each row next goes through transformRowAtts,
        // for instance while iterating getValue.
        Iterator<AttributeList> iter = dataMap.values().
            iterator();
        while (iter.hasNext()) {
            AttributeList nxt = iter.next();
            nxt.set(ATT_ROW_DIRTY, Boolean.TRUE);
        }        
    }

    /**
     * Cached UNI choice list shared by all rows; built on the first addRow and never rebuilt, so
     * UNIs that later reach their EVC limit stay listed.
     */
    private AxxAttributeListEnumConstraint enum_constr = null;
    
    /**
     * Every new row gets a fresh enum bound to the shared constraint, and RowDirty true, so that
     * the following transformRowAtts call loads the selected UNI's attributes.
     */
    private void initRowAttributes(AttributeList newRow) {
        
        if (enum_constr == null) {
            resolveAllUNIs();
        }

        AxxAttributeListEnum uni_enum = new AxxAttributeListEnum();
        uni_enum.setDynamicConstraint(enum_constr);
        uni_enum.getValue();
        newRow.set(ATT_UNI, uni_enum);
        
        newRow.set(ATT_ROW_DIRTY, Boolean.TRUE);

        // An empty current row means there is no old UNI, so the UNI branch of transformRowAtts
        // loads data whenever the enum's label holds a UNI id.
        transformRowAtts(newRow, new AttributeList());
    }

    /**
     * Fills enum_constr from the service's queryAllUNIs operation; if the call throws, the stack
     * trace is printed and the list ends up holding only the default entry.
     */
    private void resolveAllUNIs() {
        enum_constr = new AxxAttributeListEnumConstraint();
        
        String opName = "queryAllUNIs";
        Object[] args = new Object[0];
        String[] sigs = new String[0];
        
        AxxIterator uniIter = null;
        
        try {
            uniIter = (AxxIterator) getManagementServer().invoke(ethServ, opName, args, sigs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (uniIter != null) {
            while (uniIter.hasNext()) {
                // Results are fetched ten at a time until the iterator reports no more.
                Object[] next_n = uniIter.next_n(10);
                for (int i=0; i<next_n.length; i++) {
                    MoAttributeList next = (MoAttributeList) next_n[i];            

                    MOID pm = next.getMOID();

                    String idx = MOIDUtil.getIndexPart(pm);

                    String uniName = (String) next.getValue("UniName");
                    // Port type codes 1, 2 and 3 become FE, GE and XGE; any other code leaves the
                    // label's PortType null, which validateForBWP later treats as a 1000 port.
                    Integer prt = (Integer) next.getValue("PortType");
                    String portType = null;
                    switch (prt) {
                    case 1: portType = "FE";
                        break;
                    case 2: portType = "GE";
                        break;
                    case 3: portType = "XGE";
                        break;
                    default: break;
                    }

                    String portMode = "?";
                    Number capability = (Number) next.getValue("CapabilitySet");
                    if (capability != null) {
                        // A capability set of 2 or less is shown as layer L1 and anything higher
                        // as L2; with no capability value the layer stays "?".
                        portMode = capability.intValue() <= 2 ? "L1" : "L2";
                    }

                    Integer nof = (Integer) next.getValue("NoOfConfiguredEVCs");
                    Integer max = (Integer) next.getValue("MaxNumberOfEVCs");

                    // Add entry for each uni that can take more EVCs
                    if (nof < max) {
                        // The label list carries the UNI MOID under "Id"; extractUNIMOID, both
                        // validators and isAllUnisAtLayer read Id and Layer from this label.
                        AttributeList next_enum = new AttributeList();
                        next_enum.add("Id", pm );
                        next_enum.add("PortType", portType );
                        next_enum.add("Layer", portMode );
                        next_enum.add("Usage", "(" + nof + "/" + max + ")");
                        next_enum.add("UniName", " - '" + uniName + "'");
                        
                        // Entries are keyed by the index part of the UNI MOID.
                        enum_constr.addValue(idx, next_enum, "");
                    }
       
                }
            }
            
            // The iterator is closed only when the query returned one.
            uniIter.close();
        }
        
        // Add default if none available
        if (enum_constr.getAxxValueSet().length == 0) {
            AttributeList defaultValue = new AttributeList();
            defaultValue.add("None", "No UNIs available");
            enum_constr.addValue("0000", defaultValue, "");
        }
    }
    
    /**
     * Updates the row UNI with uni specific default attribute values.
     * 
     * When a new UNI is selected, the default indata is read from the nms in one
     * single get call.
     * 
     * The same is done for the cos/bwp assignment to the UNI.
     * 
     * @param newRow - containing recently updated atts/action atts;
     * @param currentRow - containig atts set previously
     */
    private void transformRowAtts(AttributeList newRow, AttributeList currentRow) {
        
        // Container id built from the service's resource id; the enums created below use it to
        // resolve their constraints.
        ContId contId = new ContId(ethServ.getResourceId().getId());
        
        // Only the first matching case is handled, in the order UNI, target rate limitation, CoS
        // type, CoS profile; an edit carrying several of these is treated as a UNI change alone.
        if (newRow.getAttribute(ATT_UNI) != null) {
            // UNI has been changed
            
            MOID oldUNI = extractUNIMOID(currentRow);
            
            MOID newUNI = extractUNIMOID(newRow);
            
            // Action attribute can be set prior to call (sometimes the case)
            Boolean dirty = (Boolean)newRow.getValue(ATT_ROW_DIRTY);
            
            // Reloads when a UNI is chosen and it differs from the stored one, there was none, or
            // the row is flagged dirty; selecting the same UNI again without the flag changes
            // nothing.
            if (newUNI != null &&  (oldUNI == null || !oldUNI.equals(newUNI) || (dirty != null && dirty.booleanValue()))) {
                // Uni selection has changed
                
                try {
                    // Load the attributes to recover        
                    List<String> attNameHolder = new ArrayList<String>();

                    attNameHolder.add(ATT_TARGET_RL);
                    attNameHolder.add("IngressUniBandwidthProfile");
                    attNameHolder.add("NoOfConfiguredEVCs");
                    attNameHolder.add("MultiplexingBundling");
                    attNameHolder.add("CurrentTotalIngressCir");
                    attNameHolder.add(ATT_L2CP_MODE);
                    attNameHolder.add("CosType");
                    attNameHolder.add("UniCosProfile");
                    attNameHolder.add("ClassOfService");
                    attNameHolder.add("CurrentTotalEgressCir");
                    attNameHolder.add(UNI_ATT_LAYER);
                    
                    String[] uniAttNames = new String[attNameHolder.size()];
                    uniAttNames = attNameHolder.toArray(uniAttNames);
                    
                    // Recover from NE
                    AttributeList uniAtts = getManagementServer().getAttributes(newUNI, uniAttNames);
                    // The UNI MOID is added to the read attributes so they carry the id along with
                    // the values.
                    uniAtts.add("Id", newUNI);
                    
                    int nofEVCs = ((AxxInteger)uniAtts.getValue("NoOfConfiguredEVCs")).value();
                    int trgt = ((AxxEnum)uniAtts.getValue(ATT_TARGET_RL)).value();
                    
                    // Do value transformation
                    
                    AxxEnum trgtVal = transformTragetRateLimitation(nofEVCs, trgt, uniAtts);

                    // The ingress profile is derived from the UNI's ingress BWP and the full
                    // ingress profile list; the egress profile is not read and always starts
                    // empty.
                    AxxStringEnum ibwpVal = transformBWProfile(nofEVCs, trgt,
                                "IngressUniBandwidthProfile", "INGRESS_BANDWIDTH_PROFILE_INSTANCES", uniAtts);
                    
                    AxxEnum encapVal = null;
                    
                    AxxEnum costVal = transformCosType(nofEVCs, trgt, uniAtts);
                    
                    AxxStringEnum cospVal = transformCosProfile(nofEVCs, trgt, uniAtts, contId);

                    AxxEnum cosLevel = transformCosLevel(nofEVCs, trgt, uniAtts, contId);
                    
                    AxxStringEnum ebwpVal = null;

                    // BWP EG starts as an empty enum
                    ebwpVal = new AxxStringEnum();
                    
                    // CIR totals are kept on the row for checkProfileLimits, which needs them when
                    // the target is TRL_UNI_EVC.
                    Integer inCir = (Integer) uniAtts.getValue("CurrentTotalIngressCir");
                    Integer egCir = (Integer) uniAtts.getValue("CurrentTotalEgressCir");
                    
                    // Set/update
                    newRow.set(UNI_ATT_LAYER, uniAtts.getValue(UNI_ATT_LAYER));
                    // All set calls come after every read, so a failed read leaves this branch's
                    // values off the row; only the bundling update at the end can fail after the
                    // row was changed.
                    newRow.set(ATT_TARGET_RL, trgtVal);
                    newRow.set(ATT_COS_TYPE, costVal);
                    newRow.set(ATT_COS_LEVEL, cosLevel);
                    
                    newRow.set(ATT_L2CP_MODE, uniAtts.getValue(ATT_L2CP_MODE));
                    
                    newRow.set(ATT_IN_BWP, ibwpVal);
                    newRow.set(ATT_EG_BWP, ebwpVal);

                    newRow.set(ATT_ENCAP, encapVal);

                    newRow.set(ATT_NOF_EVCS, nofEVCs);
                    
                    newRow.set(ATT_USED_IN_CIR, inCir);
                    newRow.set(ATT_USED_EG_CIR, egCir);
                    
                    // Store current values for private template params.
                    newRow.set(ATT_IN_PPD, createPPDefaultValues(newUNI, ibwpVal, "IngressBWPLink"));
                    // Private profile data is built from ibwpVal before the target check below may
                    // replace the ingress BWP column with the not applicable value.
                    newRow.set(ATT_EG_PPD, createPPDefaultValues(newUNI, ebwpVal, "EgressBWPLink"));

                    // Clearing the flag keeps later passes through getValue from reloading the
                    // same UNI.
                    newRow.set(ATT_ROW_DIRTY, Boolean.FALSE);
                    
                    // For CoS-based targets the UNI's CoS profile is shown and the ingress BWP is
                    // not applicable; for the others the reverse holds.
                    if (trgt == TRL_UNI_COS || trgt == TRL_UNI_EVC_COS) {
                        newRow.set(ATT_COS_PROF, cospVal);
                        newRow.set(ATT_IN_BWP, createNotApplicableBWPProfileValue(contId));
                    }
                    else {
                        newRow.set(ATT_COS_PROF, createNotApplicableCosProfileValue(contId));
                        newRow.set(ATT_IN_BWP, ibwpVal);
                    }
                    
                    UNIContextAttributeImpl bundl = (UNIContextAttributeImpl) getModel().getAttribute("EsUniServiceMultiplexingBundling");
                    // The UNI's multiplexing bundling is stored per UNI in a separate model
                    // attribute, where validateForUNI reads it back.
                    bundl.setValue(newUNI, uniAtts.getValue("MultiplexingBundling"));

                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("transformRowAtts", e);
                }
            }
        }
        
        else if (newRow.getAttribute(ATT_TARGET_RL) != null) {
            // Target rate limitation parameter has been changed
            
            AxxEnum trlValue = (AxxEnum) newRow.getValue(ATT_TARGET_RL);
            // A CoS-based target offers the full CoS type and CoS profile lists and marks priority
            // level and ingress BWP not applicable; any other target offers priority levels and
            // the full ingress BWP list and marks the CoS profile not applicable.
            if (trlValue != null) {
                int trl = trlValue.value();
                if (trl == TRL_UNI_COS || trl == TRL_UNI_EVC_COS) {
                    AxxEnum cosTypes = new AxxEnum("COS_TYPE", contId);
                    AxxStringEnum cosProfiles = new AxxStringEnum("ES_COS_PROFILE_INSTANCES", contId);
                    
                    newRow.set(ATT_COS_TYPE, cosTypes);
                    newRow.set(ATT_COS_LEVEL, createNotApplicableEnum(contId));
                    newRow.set(ATT_IN_BWP, createNotApplicableBWPProfileValue(contId));
                    newRow.set(ATT_COS_PROF, cosProfiles);
                }
                else {
                    // Set full enums
                    AxxEnum cosTypes = new AxxEnum("NAEnum", getContraintContainerId());
                    // This CoS type enum uses the "NAEnum" constraint with the table's own
                    // constraint container id rather than the service container id.
                    newRow.set(ATT_COS_TYPE, cosTypes);
                    newRow.set(ATT_COS_LEVEL, new AxxEnum("PRIORITY_LEVELS", contId));
                    AxxStringEnum bwp_enum = new AxxStringEnum("INGRESS_BANDWIDTH_PROFILE_INSTANCES", contId);

                    newRow.set(ATT_IN_BWP, bwp_enum);
                    newRow.set(ATT_COS_PROF, createNotApplicableCosProfileValue(contId));
                }
            }
            
            // Since we still update the rows in the transf functionality - flush data for this row
            ES_BWPCosSettingsImpl bwpCos = (ES_BWPCosSettingsImpl)getModel().getAttribute("EsUNI_BWP_COS");
            // The cached BWP/CoS data for the row's currently stored UNI is dropped, so it is
            // rebuilt after the target change.
            MOID currentUNI = extractUNIMOID(currentRow);
            bwpCos.flushUNIData(currentUNI);
        }
        
        else if (newRow.getAttribute(ATT_COS_TYPE) != null) {
            
            // Check consistency
            AxxEnum cosTypeEnum = (AxxEnum) newRow.getValue(ATT_COS_TYPE);
            // The current value will always be set here
            AxxStringEnum current_profile = (AxxStringEnum) currentRow.getValue(ATT_COS_PROF);
            
            // The stored CoS profile is moved onto the profile list of the new CoS type, keeping
            // the selection when it exists there.
            AxxStringEnum transformed = transformCosProfile(cosTypeEnum, current_profile, contId);
            
            newRow.set(ATT_COS_PROF, transformed);
        }
        
        else if (newRow.getAttribute(ATT_COS_PROF) != null) {
            // A CoS profile change only flushes the cached BWP/CoS data for the stored UNI; the
            // new value itself is merged unchanged by editRow.
            ES_BWPCosSettingsImpl bwpCos = (ES_BWPCosSettingsImpl)getModel().getAttribute("EsUNI_BWP_COS");
            MOID currentUNI = extractUNIMOID(currentRow);
            bwpCos.flushUNIData(currentUNI);
        }
    }

    /**
     * For target TRL_UNI the priority is read from the object referenced by the UNI's
     * ClassOfService attribute; CoS-based targets get the not applicable enum and TRL_UNI_EVC the
     * full priority level list. Any other target yields null.
     */
    private AxxEnum transformCosLevel(int nofEVCs, int trgt, AttributeList uniAtts, ContId contId) 
    throws OperationException, MBeanException {
        
        AxxEnum cosLevel = null;

        AttRef cosLevelRef = (AttRef) uniAtts.getValue("ClassOfService");
        
        // Values read from uni always equal current ("old") configuration
        if (trgt == TRL_UNI) {
            cosLevel = (AxxEnum) getManagementServer().getAttribute(cosLevelRef.getMoid(), "Priority");
        }
        else if (trgt == TRL_UNI_COS) {
            cosLevel = createNotApplicableEnum(contId);
        }
        else if (trgt == TRL_UNI_EVC) {
            if (nofEVCs > 0) {
                cosLevel = new AxxEnum("PRIORITY_LEVELS", contId);
            }
            else {
                cosLevel = new AxxEnum("PRIORITY_LEVELS", contId);
            }
        }
        else if (trgt == TRL_UNI_EVC_COS) {
            cosLevel = createNotApplicableEnum(contId);
        }
        
        return cosLevel;
    }

    /**
     * Builds a one-entry ingress profile enum holding value "NA", which validators and the refresh
     * step recognise and skip.
     */
    private AxxStringEnum createNotApplicableBWPProfileValue(ContId contId) {
        AxxStringEnumConstraint enConst = 
            new AxxStringEnumConstraint("INGRESS_BANDWIDTH_PROFILE_INSTANCES");
        enConst.addValue("NA", "not applicable", "not applicable");
        AxxStringEnum uniEnum = new AxxStringEnum("NA", enConst);
        uniEnum.setContainerId(contId);
        return uniEnum;
    }
    
    /**
     * One-entry integer enum with value 0 labelled "not applicable", bound to a new dynamic
     * constraint for each call.
     */
    private AxxEnum createNotApplicableEnum(ContId contId) {
        AxxEnumConstraint con = new AxxEnumConstraint("NOT_APPLICABLE");
        con.addValue(0, "not applicable", "not applicable");
        AxxEnum rc = new AxxEnum();
        rc.setContainerId(contId);
        rc.setDynamicConstraint(con);
        rc.setValue(0);
        return rc;
    }

    /**
     * Fixate default values for the private bwp attributes.
     * 
     *  If the referenced BWP is the private one, get the params from the real object.
     *  In the same way, store the values of the object, in order to be able to make
     *  the desicion not to change / create a new BWP object if profile is not changed.
     * 
     * @param uni_moid - UNI to attach private BWP to
     * 
     * @param bwp_val - selected BWP. 
     *                  If not "zzzz" or not readable -> default values are used. 
     * 
     * @param ref_att - UNI attribute referencing the BWP data (ingress/egress)
     * 
     * @return - map of private parameters
     */
    private Map<String, Object> createPPDefaultValues(MOID uni_moid, AxxStringEnum bwp_val, String ref_att) {
    
        // Put everything in map instead, to make it non-attribute dependent.
        Map<String, Object> dataHolder = new HashMap<String, Object>();
        
        // Set only after all eight private attributes were read, so a failure anywhere falls
        // through to the defaults below.
        boolean data_added = false;
                
        // Only the profile value "zzzz", which the code treats as the private profile, is read
        // from the network element; the BWP object is found through the UNI attribute named by
        // ref_att.
        if (bwp_val != null && bwp_val.value() != null && bwp_val.value().equals("zzzz")) {
            // Private BWP is used - get from config
            
            try {
                String[] pbwp_atts = new String[] {
                               PP_KEY_NAME,
                               PP_KEY_CBS,
                               PP_KEY_CIR,
                               PP_KEY_EBS,
                               PP_KEY_EIR,
                               PP_KEY_CM,
                               PP_KEY_CF,
                               PP_KEY_RA
                               };
                
                AttRef bwp_data_ref = (AttRef)getManagementServer().getAttribute(uni_moid, ref_att);
                AttributeList pp_data = getManagementServer().getAttributes(bwp_data_ref.getMoid(), pbwp_atts);
                for (int i = 0; i < pbwp_atts.length; i++) {
                    // Each key holds the value read for it, which may be null if the BWP object
                    // lacks that attribute.
                    dataHolder.put(pbwp_atts[i], pp_data.getValue(pbwp_atts[i]));
                } 
                data_added = true;
            } catch (Throwable t) {
                log.warn("Unable to load current private BWP data for " + uni_moid, t);
            }
        }
        
        // Defaults: name "private", CIR and EIR 0, and burst size, colour mode, coupling flag and
        // red admission as enums from their constraint lists.
        if (!data_added) {
            ContId contId = getContraintContainerId();
            dataHolder.put(PP_KEY_NAME, "private");
            dataHolder.put(PP_KEY_CIR, 0);
            dataHolder.put(PP_KEY_CBS, new AxxEnum("BURST_SIZE", contId));
            dataHolder.put(PP_KEY_EIR, 0);
            dataHolder.put(PP_KEY_EBS, new AxxEnum("BURST_SIZE", contId));
            dataHolder.put(PP_KEY_CM, new AxxEnum("COLOUR_MODE", contId));
            dataHolder.put(PP_KEY_CF, new AxxEnum("COUPLING_FLAG", contId));
            dataHolder.put(PP_KEY_RA, new AxxEnum("RED_ADMISSION", contId));
        }
        
        return dataHolder;
    }

    /**
     * Target rate limitation enum for the UNI.
     * 
     * @param nofEVCs
     * @param trgt
     * @param uniAtts
     * @return
     */
    private AxxEnum transformTragetRateLimitation(int nofEVCs, int trgt, AttributeList uniAtts) {

        // Uses the table's constraint container id, not the service one built in transformRowAtts.
        ContId contId = getContraintContainerId();
        
        // A UNI with no EVCs may change its target freely, so the full list is offered with the
        // current value preset.
        if (nofEVCs == 0) {
            return new AxxEnum(trgt, "RATE_LIMITATION_TARGETS", contId);
        }
        
        // With EVCs present and target TRL_UNI_EVC, a restricted list of targets is offered,
        // preset to the current value.
        if (trgt == TRL_UNI_EVC) {
            return new AxxEnum(trgt, "RATE_LIMITATION_TARGETS_EVC_VALID", contId);
        } 
        
        // In every other case the target is fixed: a UNI with 2 EVCs and target 2 offers only the
        // value 2.
        return createSingleEnum((AxxEnum)uniAtts.getValue(ATT_TARGET_RL));
    }
    
    /**
     * Uni type for CosType parameter.
     * Independent for all cases.
     * 
     * @param nofEVCs
     * @param trgt
     * @param uniAtts
     * @return
     */
    private AxxEnum transformCosType(int nofEVCs, int trgt, AttributeList uniAtts) {
        // The UNI's CoS type is returned as read; the count and target arguments play no part.
        return (AxxEnum) uniAtts.getValue("CosType");
    }

    /**
     * Uni value for CosProfile parameter.
     * 
     * @param nofEVCs
     * @param trgt
     * @param uniAtts
     * @param contId
     * @return
     */
    private AxxStringEnum transformCosProfile(int nofEVCs, int trgt, AttributeList uniAtts, ContId contId) {
        // Targets 1 and 3 get the not applicable profile, targets 2 and 4 the UNI's current CoS
        // profile, and any other target yields null.
        AxxStringEnum en = null;
        if (trgt == TRL_UNI) {
            en = createNotApplicableCosProfileValue(contId);
        }
        else if (trgt == TRL_UNI_COS) {
            en = (AxxStringEnum) uniAtts.getValue("UniCosProfile");
        }
        else if (trgt == TRL_UNI_EVC) {
            en = createNotApplicableCosProfileValue(contId);
        }
        else if (trgt == TRL_UNI_EVC_COS) {
            if (nofEVCs > 0) {
                en = (AxxStringEnum) uniAtts.getValue("UniCosProfile");
            }
            else {
                // In this case the value is previously not set.
                en =  (AxxStringEnum) uniAtts.getValue("UniCosProfile");
            }
        }
        
        return en; 
    }

    /**
     * One-entry CoS profile enum holding "NA"; unlike the BWP version it is given no container id.
     */
    private AxxStringEnum createNotApplicableCosProfileValue(ContId contId) {
        AxxStringEnumConstraint enConst = 
            new AxxStringEnumConstraint("ES_COS_PROFILE_INSTANCES");
        enConst.addValue("NA", "not applicable", "not applicable");
        return new AxxStringEnum("NA", enConst);
    }

    /**
     * Maps the current cos profile onto the profile enum of the selected cos type.
     * 
     * @param cosTypeEnum
     * @param currentCosp
     * @param contId
     * @return
     */
    private AxxStringEnum transformCosProfile(AxxEnum cosTypeEnum, AxxStringEnum currentCosp, ContId contId) {
        // Called when the CoS type changes; the old profile value is kept only if the new type's
        // profile list contains it.
        AxxStringEnum rc = null;
        
        // A missing or not applicable profile is returned as is, so changing the CoS type never
        // turns a not applicable profile into a real one.
        if (currentCosp == null || "NA".equals(currentCosp.value())) {
            // Make no values no style change to avoid implicit configuration
            return currentCosp;
        }
        
        // CoS types 1 to 4 select the 802.1p, ToS, EXP and DSCP profile lists; any other type
        // leaves rc null and the current profile is returned.
        if (cosTypeEnum != null) {
            
            switch (cosTypeEnum.value()) {
            case 1: 
                rc = new AxxStringEnum("COS_PROFILE_INSTANCES_8021P", contId);
                break;
            case 2: 
                rc = new AxxStringEnum("COS_PROFILE_INSTANCES_TOS", contId);
                break;
            case 3: 
                rc = new AxxStringEnum("COS_PROFILE_INSTANCES_EXP", contId);
                break;
            case 4: 
                rc = new AxxStringEnum("COS_PROFILE_INSTANCES_DSCP", contId);
                break;
            default:
                break;
            }
        }

        // If the old value is absent from the new list, rc keeps whatever value its constructor
        // gave it.
        if (rc != null && currentCosp != null) {
            
            String selected_value = currentCosp.value();
            
            AxxStringEnum[] all_enum_values = ((AxxStringEnumConstraint)rc.getConstraint()).getAxxValueSet();
            boolean value_found = false;
            for (int i = 0; i < all_enum_values.length && !value_found; i++) {
                value_found = selected_value.equals(all_enum_values[i].value());
            }
            
            if (value_found) {
                rc.setValue(selected_value);
            }
            
            return rc;
        }
        return currentCosp;
    }
    
    
    /**
     * Only affected values are ingress, ingress type and egress type enums.
     * 
     * @param nofEVCs - current number of evcs associated with this UNI
     * @param trgt - current uni to evc rate limitation from ne
     * @param attName - bwp attr name, [in/eg]
     * @param defEnumId - constraint id of the full bwp enum
     * @param uniAtts - attrs read from ne
     * @return
     */
    private AxxStringEnum transformBWProfile(int nofEVCs, int trgt, String attName, 
            String defEnumId, AttributeList uniAtts) {
        
        // The ingress profile can be chosen freely when the target is TRL_UNI with no EVCs, or
        // TRL_UNI_EVC with any count; the current UNI value is preset unless it is "NA".
        if ((trgt == TRL_UNI && nofEVCs == 0) || 
                (trgt == TRL_UNI_EVC) ) {
            ContId contId = new ContId(ethServ.getResourceId().getId());
            AxxStringEnum rc = new AxxStringEnum(defEnumId, contId);
            
            AxxStringEnum currentValue = (AxxStringEnum) uniAtts.getValue(attName);
            if (currentValue != null && !"NA".equals(currentValue.value())) {
                rc.setValue(currentValue.value());
            }
            return rc;
        } 
        
        // Otherwise the UNI's current profile is the only value offered, or null when the UNI has
        // none.
        return createSingleEnum((AxxStringEnum)uniAtts.getValue(attName));
    }
       
    /**
     * Builds an enum whose constraint allows just the original's value, keeping its label and
     * description, so the field shows the current value but cannot change.
     */
    private AxxEnum createSingleEnum(AxxEnum orig) {
        AxxEnumConstraint snglVal = new AxxEnumConstraint();
        snglVal.addValue(orig.value(), orig.getLabel(), orig.getDescription());
        
        AxxEnum rc = new AxxEnum();
        rc.setContainerId(getContraintContainerId());
        rc.setDynamicConstraint(snglVal);
        rc.setValue(orig.value());
        
        return rc;
    }

    /**
     * String version of createSingleEnum; a null original gives null, and no container id is set.
     */
    private AxxStringEnum createSingleEnum(AxxStringEnum orig) {
        AxxStringEnum rc = null;
        if (orig != null) {
            AxxStringEnumConstraint snglVal = new AxxStringEnumConstraint();
            snglVal.addValue(orig.value(), orig.getLabel(), orig.getDescription());
            
            rc = new AxxStringEnum();
            rc.setDynamicConstraint(snglVal);
            rc.setValue(orig.value());
        }
        return rc;
    }

    /**
     * Reads the UNI MOID from the "Id" entry of the selected enum's label list; returns null when
     * the row has no UNI enum.
     */
    private MOID extractUNIMOID(AttributeList rowAtts) {
        AxxAttributeListEnum att = (AxxAttributeListEnum) rowAtts.getValue(ATT_UNI);
        
        if (att != null) {
            AttributeList enumAtts = (AttributeList) att.getLabel();
            MOID uniMoid = (MOID) enumAtts.getValue("Id");
            return uniMoid;
        }
        
        return null;
    }

    /**
     * Validate TF_ENVC for associated UNIs customer vlans
     * 
     */
    public boolean validateForUNI() {
        // Iterating through getValue runs each row through editRow first, so dirty rows are
        // reloaded before they are checked.
        AxxIterator iter = (AxxIterator)this.getValue();
        String err_msg = null;
        
        // Tracks UNI MOIDs already seen to detect the same UNI chosen in two rows; only the keys
        // matter.
        Map<MOID, Object> checkMap = new HashMap<MOID, Object>();
        Set<String> layerSet = new HashSet<String>();

        // Rows are read in batches of 100 and the loops stop at the first error, so only one
        // message is reported.
        while (iter.hasNext() && err_msg == null) {
            Object[] next_n = iter.next_n(100);
            for (int i = 0; i < next_n.length && err_msg == null; i++) {
                AttributeList next = (AttributeList) next_n[i];
                AxxAttributeListEnum uni_enum = (AxxAttributeListEnum) next
                        .getValue(ATT_UNI);

                // Check for mixed layer on UNIs
                String layer = (String) ((AttributeList) uni_enum.getLabel())
                        .getValue("Layer");
                // Layers are gathered from every checked row, including ones that fail later
                // checks; the mixed layer test runs after the loop.
                layerSet.add(layer);

                // A null id means the default "No UNIs available" entry, or a label without an id,
                // is selected.
                MOID uni_moid = (MOID) ((AttributeList) uni_enum.getLabel())
                        .getValue("Id");
                if (uni_moid == null) {
                    err_msg = "No UNI selected.";
                }

                // Check for multiple use of same UNI
                if (err_msg == null) {
                    if (checkMap.containsKey(uni_moid)) {
                        err_msg = "The same UNI (" +
                                Committable.prettyPrint(uni_moid) + ") cannot be selected twice.";
                    } else {
                        checkMap.put(uni_moid, new Object());
                    }
                }

                // Check enabled bundling can not be used when
                // ce vlan id preservation is disabled
                if (err_msg == null) {
                    // CeVlanIdPreservation is unboxed directly, so the model must hold a non-null
                    // Boolean for it.
                    Boolean ce_vlan_preservation = (Boolean) getModel()
                            .getValue("CeVlanIdPreservation");
                    if (!ce_vlan_preservation) {

                        UNIContextAttributeImpl bundl = (UNIContextAttributeImpl) getModel()
                                .getAttribute("EsUniServiceMultiplexingBundling");
                        Object bundl_val = bundl.getValue(uni_moid);

                        // Bundling values 1, 2 and 4 count as enabled and are rejected when
                        // CE-VLAN ID preservation is off; other values pass.
                        if (bundl_val != null
                                && bundl_val instanceof AxxEnum) {
                            switch (((AxxEnum) bundl_val).value()) {
                            case 1:
                            case 2:
                            case 4:
                                err_msg = "Not allowed to use UNI with bundling enabled "
                                    +"when CE-VLAN ID "
                                        + "preservation is disabled for the service";
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }

                // only check for consistency on UNIs if/when not already in
                // error
                if (err_msg == null) {
                    AxxEnum encap_enum = (AxxEnum) next.getValue(ATT_ENCAP);
                    // The marker value 100 in the encapsulation column means the UNI conflicts
                    // with existing encapsulation settings.
                    if (encap_enum != null && encap_enum.value() == ILLEGAL_ENCAPSULATION) {
                        err_msg = "Not possible to use " + 
                                Committable.prettyPrint(uni_moid) +
                                ". Conflict with existing encapsulation settings.";
                    }
                }

                if (err_msg == null) {
                    AxxInteger encap_lbl = (AxxInteger) next.getValue(ATT_ENCAP_LBL);
                    // A label of 0 or 4095 fails; an absent label is not checked.
                    if (encap_lbl != null &&
                            (encap_lbl.longValue() < 1 || encap_lbl
                                    .longValue() > 4094)) {
                        err_msg = "Illegal encapsulation label for " + 
                                Committable.prettyPrint(uni_moid);

                        err_msg += ". Outside legal range (1..4094)";
                    }
                }
            }
        }
        // Closed after the loop even when it stops early on an error.
        iter.close();

        // Rows at L1 and L2 together fail; rows all at "?" count as one layer.
        if (err_msg == null && layerSet.size() > 1) {
            err_msg = "All UNIs must be at same layer rate.";
        }

        // The message is always written, so a successful run stores null and clears an earlier
        // error.
        getModel().set("EsUniCeVlansError", err_msg);
        return err_msg == null;
    }
    
    /**
     * Validate the ingress BWP parameters of the selected UNIs.
     */
    public boolean validateForBWP() {
        // As in validateForUNI, iterating reloads dirty rows first; only the first error found is
        // kept.
        AxxIterator iter = (AxxIterator)this.getValue();
        String err_msg = null;
        
        while (iter.hasNext() && err_msg == null) {
            Object[] next_n = iter.next_n(100);
            for (int i = 0; i < next_n.length && err_msg == null; i++) {

                AttributeList next = (AttributeList) next_n[i];
                AxxAttributeListEnum uni_enum = (AxxAttributeListEnum) next
                        .getValue(ATT_UNI);

                AttributeList uni_atts = (AttributeList) uni_enum
                        .getLabel();

                MOID uni_moid = (MOID) uni_atts.getValue("Id");
                // Index part 1 of the UNI MOID is taken as the slot and compared against "10"
                // below.
                String slot = MOIDUtil.getIndexAt(uni_moid, 1);

                AxxEnum trl = (AxxEnum) next.getValue(ATT_TARGET_RL);

                // Only targets TRL_UNI and TRL_UNI_EVC are checked; rows with CoS-based targets
                // always pass.
                if (trl.value() == TRL_UNI || trl.value() == TRL_UNI_EVC) {
                    // UNI to EVC
                    AxxStringEnum in_bwp = (AxxStringEnum) next
                            .getValue(ATT_IN_BWP);

                    // Check free rate limitation functions
                    err_msg = 
                        checkFreeRLFs(uni_moid);

                    // Check bandwidth
                    String portType = (String) uni_atts.getValue("PortType");
                    // FE is taken as 100, XGE as 10000 and any other port as 1000 here.
                    int pt_val = 1000;
                    // Port rate: XGE gives 10000 and FE 100; GE and any unknown or missing port
                    // type give 1000.
                    if ("XGE".equals(portType)) {
                        pt_val = 10000;
                    }
                    else if ("FE".equals(portType)) {
                        pt_val = 100;
                    }

                    // check CIR + EIR <= interface bandwidth
                    
                    // The profile limits are not checked for slot 10
                    if (!(slot != null && slot.trim().equalsIgnoreCase("10"))) {
                    
                        // Profile limits are checked only when the free RL check passed and the
                        // slot is not "10".
                        if (err_msg == null) {
                            err_msg = checkProfileLimits(in_bwp, pt_val, next, "Ingress", 
                                        trl);
                        }
                    
                    }

                    // The UNI name is put before the message, which also stops the loop at this
                    // row.
                    if (err_msg != null) {
                        err_msg = Committable.prettyPrint(uni_moid) + " - "
                                + err_msg;
                    }
                }
            }
        }
        iter.close();

        getModel().set("EsUNI_BWP_Error", err_msg);
        return err_msg == null;
    }

    /**
     * Checks the free RL functions of this UNI. The number of free functions is fixed to 16.
     * 
     * @param uniMoid - moid id for uni 
     * @return err_msg
     */
    private String checkFreeRLFs(MOID uniMoid) {
        // Returns an error when fewer than two RL functions are free, or when the count is
        // unavailable.
        String err_msg = null;
                
        Integer free_rlfs = null;
        try {
            // With the count fixed at 16, neither error branch is reached and the method returns
            // null.
            free_rlfs = 16; 
        }
        catch (Throwable t) {
            // Just log here
            log.error("Unexpected error when reading free RL functions for " + uniMoid, t);
        }
        
        if (free_rlfs == null) {
            err_msg = "Not able to detect any free RL functions.";
        }
        else if (free_rlfs.intValue() < 2) {
            err_msg = "The selected UNI does not have two free RL functions. Cannot be assigned to the service.";
        }
        
        return err_msg;
    }
    
    /**
     *  Checks that the selected BWP profile + remaining available bandwidth on port
     *      does not overbook the port. 
     *  

     * @param bwp       - currently selected bwp enum value
     * @param port_type - bandwidth limitation (FE/GE/XGE)
     * @param rowAtts   - required values: initial CIR/EIR, CIR/EIR selected from profile data
     * @param dir       - direction (diff. for egress)
     * @param trl       - target rate limitation of the row
     * @return
     */
    private String checkProfileLimits(AxxStringEnum bwp,
            int port_type, AttributeList rowAtts, String dir, AxxEnum trl) {

        // The port rate is scaled by 1000: a GE port (1000) gives a limit of 1,000,000, which the
        // message format below prints in Kbps.
        int limit = port_type * 1000;
        int remaining = limit;
        // For TRL_UNI_EVC the UNI's current total CIR in the given direction is taken off: with
        // 300,000 used on a GE port, remaining is 700,000.
        if (trl.value() == TRL_UNI_EVC) {
            String used_cir_att = dir.equals("Ingress") ? ATT_USED_IN_CIR : ATT_USED_EG_CIR;
            Integer used_cir = (Integer) rowAtts.getValue(used_cir_att);
            remaining -= used_cir.intValue();
        }
               
        // 2000 is used for both values when the private profile has no template data in the model.
        Integer cir = 2000;
        Integer eir = 2000;
                
        String bwp_name = bwp.value();
        
        // A not applicable profile is never checked.
        if ("NA".equals(bwp_name)) {
            return null;
        }
        else if ("zzzz".equals(bwp_name)) {
            // Get cir/eir object from config for private case
            Map<String, Integer> pp_data = (Map<String, Integer>) getModel().getValue("EsPrivateBWPTemplateData");
            // Private template values may be stored as AxxInteger or as plain Integer, and both
            // forms are accepted.
            if (pp_data != null) {
                Object ocir = pp_data.get(PP_KEY_CIR);
                Object oeir = pp_data.get(PP_KEY_EIR);
                
                if (ocir instanceof AxxInteger) {
                    cir = ((AxxInteger)ocir).value(); 
                } else {
                    cir = pp_data.get(PP_KEY_CIR);
                } 
                if (oeir instanceof AxxInteger) {
                    eir = ((AxxInteger)oeir).value();
                } else {
                    eir = pp_data.get(PP_KEY_EIR);
                }
            }
        }
        else {
            // Get the value from the cosprofile service
            getModel().set("EsBWPValidationTemplates", bwp);
            
            // The template is set on the model right before its data attribute is read, and CIR
            // and EIR are taken from that read, each as AxxInteger or plain Integer.
            Map<String, Integer> bwp_data = (Map<String, Integer>) 
                getModel().getValue("EsBWPValidationTemplatesData");
            
            Object ocir = bwp_data.get("Cir");
            Object oeir = bwp_data.get("Eir");
            
            if (ocir instanceof AxxInteger) {
                cir = ((AxxInteger)ocir).value(); 
            } else {
                cir = bwp_data.get("Cir");
            } 
            if (oeir instanceof AxxInteger) {
                eir = ((AxxInteger)oeir).value();
            } else {
                eir = bwp_data.get("Eir");
            }
        }
         
        String err_msg = null;
        // If either value is missing, no limit check is made and no error is returned.
        if (cir != null && eir != null) {
            // Target TRL_UNI compares CIR plus EIR with the port limit: 600,000 plus 500,000 on a
            // GE port gives 1,100,000, above 1,000,000, and fails.
            if (trl.value() == TRL_UNI) {
                int total = cir.intValue() + eir.intValue();
                if (total > limit) {
                    err_msg = "Sum of CIR and EIR is above the maximum rate of the port.";
                }
            }
            else if ("Ingress".equals(dir)) {
                // For ingress with target TRL_UNI_EVC, CIR alone is compared with the limit and
                // then with the remaining CIR; for any other direction only the TRL_UNI check
                // applies.
                int total = cir.intValue();
                if (total > limit) {
                    err_msg = "CIR value is ablove the maximum rate of the port.";
                } 
                else if (total > remaining ) {
                    // With CIR 800,000 and remaining 700,000 the message ends " Total=800000.0
                    // Kbps, remaining=700000.0 Kbps.".
                    err_msg = "The selected profile contains a CIR value greater than the remaining CIR of the UNI.";
                    NumberFormat cir_format = new DecimalFormat("0.0' Kbps'");
                    String tot = cir_format.format((double)total);
                    String rem = cir_format.format((double)remaining);
                    err_msg += " Total=" +  tot + ", remaining=" + rem + ".";
                }
            }
         }
        // Every message gets the direction prefix, for example "Invalid Ingress BWP parameters: ".
        if (err_msg != null) {
            err_msg = "Invalid " + dir + " BWP parameters: " + err_msg;
        }

        return err_msg;
    }

    /**
     * Rebuilds the egress BWP, ingress BWP and CoS profile enums of every row from their
     * constraints, so label changes in the profile lists are reflected.
     */
    public void updateProfileEnumerators() {
        // Holds the dataMap lock while the rows are rewritten; only this method takes it.
        synchronized (dataMap) {
            Iterator<MOID> keyIter = dataMap.keySet().iterator();
            while (keyIter.hasNext()) {
                MOID key = keyIter.next();
                AttributeList val = dataMap.get(key);

                refreshProfileEnum(val, ATT_EG_BWP);
                refreshProfileEnum(val, ATT_IN_BWP);
                refreshProfileEnum(val, ATT_COS_PROF);
            }
        }
    }
    
    private void refreshProfileEnum(AttributeList attList, String att) {
        AxxStringEnum enum_val = (AxxStringEnum) attList.getValue(att);
        if (enum_val != null) {
            String cnstr_id = enum_val.getConstraintId();
            // Enums without a constraint id, and those holding "NA", are left untouched.
            if (cnstr_id != null && !"NA".equals(enum_val.value())) {
                AxxStringEnum new_val = new AxxStringEnum(enum_val.value(),
                        cnstr_id, enum_val.getContainerId());

                // If the current value is unknown to the rebuilt list, or its label has changed,
                // the value is reset to "0" rather than kept.
                if ("<Unknown>".equals(new_val.getLabel()) || !enum_val
                        .getLabel().equals(new_val.getLabel())) {
                    new_val.setValue("0");
                }
                // Remove then add replaces the attribute, as editRow does for merged values.
                attList.removeAttribute(att);
                attList.add(att, new_val);
            }
        }
    }

    /**
     * Returns true when the table is empty; every row's UNI label must hold a Layer, which is
     * compared with equals.
     */
    private boolean isAllUnisAtLayer(String layer) {  
        boolean rc = true;
        Iterator<AttributeList> iter = dataMap.values().
            iterator();
        // Stops at the first row whose layer differs.
        while (rc && iter.hasNext()) {
            AttributeList uniAtts = iter.next();
                
            // Check for mixed layer on UNIs
            AxxAttributeListEnum uni_enum = (AxxAttributeListEnum) uniAtts
                    .getValue(ATT_UNI);
    
            String tmpLayer = (String) ((AttributeList) uni_enum.getLabel())
                    .getValue("Layer");
    
            if (!tmpLayer.equals(layer)) {
                rc = false;
            }

        }
        
        return rc;
    }
    
    /**
     * Checks that every selected UNI has layer "L1" as set by resolveAllUNIs from the capability
     * set.
     */
    public boolean isAllUnisAtLayer1() {
        return isAllUnisAtLayer("L1");
    }
    
    /**
     * Checks that every selected UNI has layer "L2".
     */
    public boolean isAllUnisAtLayer2() {
        return isAllUnisAtLayer("L2");
    }

}
