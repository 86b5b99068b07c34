/*
 * Builds, caches and checks a table of ingress bandwidth-profile assignments per class-of-service
 * value for the UNI selected in the service model. loadTable maps the current selection to a UNI
 * MOID and fills the inherited uniDataMap (UNI MOID to an ordered map of row MOID to row) from one
 * of three sources. The rows stay empty when rate limitation is not per CoS or no CoS profile is
 * chosen. Otherwise they come from the ingress rows already on the UNI or are generated from the
 * value groups of the chosen CoS profile. validate sums the CIR of every cached UNI against a
 * port-type limit and writes the first error into the model, while updateProfileEnumerators
 * rebuilds the profile enums held in cached rows.
 */
package no.dravivio.bs.esc.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.bs.esc.ES_BWPCosSettings;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxBitInteger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxString;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.CosValueGroups;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

/**
 * uniDataMap and log are inherited; every public operation here reads or writes uniDataMap, so a
 * UNI loaded once keeps its rows, including user edits, until that map entry is removed.
 */
public class ES_BWPCosSettingsImpl extends UNIContextTable implements ES_BWPCosSettings {


    private static final String ATTS_ID = "Id";
    /**
     * With the "model_1_4_0" feature enabled, rows carry the two split columns 0to31 and 32to63.
     * Without it, rows carry only CosTypeValues.
     */
    public static final String ATTS_COS_VALUES = "CosTypeValues";
    public static final String ATTS_COS_VALUES_0_to_31 = "CosTypeValues0to31";
    public static final String ATTS_COS_VALUES_32_to_63 = "CosTypeValues32to63";
    public static final String ATTS_INGRESS_BWP = "IngressBandwidthProfile";
    private static final String ATTS_BWP = "Bandwidth";
    private static final String ATTS_CTP = "ColourToPriorityMapping";
    private static final String ATTS_COS = "ClassOfService";
    public static final String ATTS_COS_LEVEL = "CoSLevel";
    public static final String ATTS_COS_PROFILE = "CosProfile";
    
    /**
     * Keys of the private profile parameter map stored under ATT_IN_PPD; validateCirEirPerUNI
     * reads only the Cir and Eir entries.
     */
    public static final String PP_KEY_NAME = "Name";
    public static final String PP_KEY_CBS = "Cbs";
    public static final String PP_KEY_CIR = "Cir";
    public static final String PP_KEY_EBS = "Ebs";
    public static final String PP_KEY_EIR = "Eir";
    public static final String PP_KEY_CM = "ColourMode";
    public static final String PP_KEY_CF = "CouplingFlag";
    public static final String PP_KEY_RA = "RedAdmission";
    public static final String ATT_IN_PPD = "IngressPPData";
    
    /**
     * UNI attribute whose TableRef points to the ingress per-CoS rows that readGroupsFromUNI turns
     * into table rows.
     */
    private static final String ATTS_INGRESS_TBL_REF = "IngressCosBWPs";
    /**
     * Enumeration name used for the unset ingress bandwidth profile enum of each generated row.
     */
    private static final String ENUM_IN_BWP_INSTANCES = "INGRESS_BANDWIDTH_PROFILE_INSTANCES";
    
    /**
     * Empty, so getAllColumnNames returns an empty list.
     */
    public static final String[] columns = new String[] {};


    /**
     * ethServ is not kept; getEthernetServiceMoid rebuilds the Ethernet service MOID from the
     * model's resource id when needed.
     */
    public ES_BWPCosSettingsImpl(MOID ethServ, String name, String act) {
        super(name, act);
    }

    @Override
    protected String getRowClassname() {
        return "no.dravivio.im.bs.esc.ESUNIBWPCOS";
    }

    public List<String> getAllColumnNames() {
        return Arrays.asList(columns);
    }

    public String getLabel() {
        return "BWP per CoS";
    }

    /**
     * The model value "EsCurrentBWPUNI" is a key into the add map of the "EsSelectedUnis" table.
     * That row's "UNI" enum has an AttributeList label whose "Id" is the UNI MOID returned here.
     * The result is null when nothing is selected or the key has no row.
     */
    @Override
    protected Object getCurrentSelectedUNI() {
        Object currentSelection = getModel().getValue("EsCurrentBWPUNI");
        if (currentSelection instanceof MOID) {
            UNISelectionTableImpl table = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
            AttributeList currentRow = table.getAddMap().get(currentSelection);
            if (currentRow != null) {
                AxxAttributeListEnum currentUNIData = (AxxAttributeListEnum) currentRow.getValue("UNI");
                MOID uniMoid = (MOID)((AttributeList) currentUNIData.getLabel()).getValue("Id");
                return uniMoid;
            }
        }
        return null;
    }

    /**
     * Returns cached rows when the UNI is already in uniDataMap; otherwise decides the rows from
     * the selection row's TargetRateLimitation and CosProfile, caches them and returns them.
     * Nothing is cached when the selection row cannot be found, so a later call tries again.
     */
    @Override
    protected AxxIterator loadTable() {
        // Stays the empty iterator when no UNI is selected or the selection row is missing.
        AxxIterator it = EmptyIterator.getInstance();
        
        Object currentSelection = getCurrentSelectedUNI();
        if (currentSelection instanceof MOID) {
            MOID selectedUNI = (MOID) currentSelection;
            // A cache hit returns the same AttributeList objects as earlier calls, so edits made
            // to rows survive reloading.
            Map<MOID, AttributeList> uniRows = uniDataMap.get(selectedUNI);
            if (uniRows != null) {
                return new AxxIteratorWrapper(uniRows.values());
            }
            boolean loadingOK = false;
            String err_msg = "";
            // The selection is looked up again because getCurrentSelectedUNI returns only the UNI
            // MOID, but the full selection row is needed below.
            Object c_row = getModel().getValue("EsCurrentBWPUNI");
            if (c_row instanceof MOID) {
                // Get the table element containing UNI info.
                UNISelectionTableImpl table = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
                AttributeList currentRow = table.getAddMap().get(c_row);
                if (currentRow != null) {
                    AxxEnum trl = (AxxEnum) currentRow.getValue("TargetRateLimitation");
                    Integer evc_cnt = (Integer) currentRow.getValue("NoOfConfiguredEVCs");
                    
                    // Limitation per UNI or per UNI and EVC has no CoS groups, so an empty map is
                    // cached and loadingOK stops default generation.
                    if (trl.value()==UNISelectionTableImpl.TRL_UNI || trl.value()==UNISelectionTableImpl.TRL_UNI_EVC) {
                        // Not limited per CoS, so no groups
                        HashMap<MOID, AttributeList> zero_rows = new HashMap<MOID, AttributeList>();
                        uniDataMap.put(selectedUNI, zero_rows);
                        it = new AxxIteratorWrapper(zero_rows.values());
                        loadingOK=true;
                    }
                    else if (trl.value()==UNISelectionTableImpl.TRL_UNI_COS){
                        
                        // UNI_COS.. List will be 0 if no groups assigned 
                        AxxStringEnum cosEnum = (AxxStringEnum) currentRow.getValue("CosProfile");
                        
                        // The value "0" means no CoS profile is assigned, which also yields an
                        // empty cached map.
                        if ( cosEnum.value().equals("0")) {
                            // Not assigned, no groups available
                            HashMap<MOID, AttributeList> zero_rows = new HashMap<MOID, AttributeList>();
                            uniDataMap.put(selectedUNI, zero_rows);
                            it = new AxxIteratorWrapper(zero_rows.values());
                            loadingOK=true;
                        }
                        
                        else {
                            
                            // Have assignemnt. Either use groups already assigned on UNI, or groups defined in profile.
                            MOID profileMoid = null;
                            AxxEnum eProfileType = null;
                            // If the profile lookup throws, eProfileType stays null and
                            // readGroupsFromUNI then fills the 32to63 column with the empty
                            // placeholder.
                            try {
                                profileMoid = getCosProfileMoid(currentRow);

                                eProfileType = (AxxEnum) getManagementServer().getAttribute( profileMoid, "CosType");

                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                            // An empty result means the UNI is not yet per-CoS, its assigned
                            // profile differs from the chosen one, or reading failed; all of these
                            // lead to default generation below.
                            HashMap<MOID, AttributeList> read_rows = readGroupsFromUNI(selectedUNI, currentRow, eProfileType);
                            if (read_rows.size() > 0 ) {
                                uniDataMap.put(selectedUNI, read_rows);
                                it = new AxxIteratorWrapper(read_rows.values());
                                loadingOK=true;
                                }
                            
                            else {
                                // OK, we have no groups.. but is this really correct?
                                if (evc_cnt.intValue() > 0) {
                                    // UNI_COS and #evc > 0  --> should have groups..
                                    log.warn("Reportend EVC_COUNT>0 & TRL_UNI_COS, but no groups found for UNI!");
                                }
                            }
                        }

                    }
                    
                    // Also reached for a TargetRateLimitation value not handled above. Default
                    // rows hold one row per value in the chosen profile's value group table.
                    if (!loadingOK) {
                        
                        //UNI groups not found. Generating default set.
                        HashMap<MOID, AttributeList> generated_rows = new LinkedHashMap<MOID, AttributeList>();
                        
                        try {
                            // Container id passed to each new enum and to the private profile
                            // defaults.
                            ContId contId = getContraintContainerId();
                            MOID profileMoid = getCosProfileMoid(currentRow);
                            
                            // A null profile MOID, where no profile row matched the name, caches
                            // an empty map.
                            if (profileMoid != null) {
                                
                                // Get model version
                                boolean bDSCPSupported = getManagementServer().getFeatures(selectedUNI, false).isEnabled("model_1_4_0");
                                if (bDSCPSupported) {
                                
                                    // iValueType selects the table read by readGroupsFromProfile:
                                    // 0 reads CosValueGroup, 1 and 2 read DscpCosValueGroup. For
                                    // CosType 4, for example, index 1 fills cvg and index 2 fills
                                    // cvg2.
                                    int iValueType = 0; // CoS range 0-31
                                    AxxEnum eProfileType = (AxxEnum) getManagementServer().getAttribute( profileMoid, "CosType");
                                    if (eProfileType.value() == 4) {//CosTypeDscp
                                        iValueType = 1; // DSCP range 0-31
                                    }
                                    
                                    CosValueGroups cvg = readGroupsFromProfile(profileMoid, eProfileType, iValueType);
                                    CosValueGroups cvg2 = null;
                                    if (eProfileType.value() == 4) {//CosTypeDscp
                                        cvg2 = readGroupsFromProfile(profileMoid, eProfileType, iValueType+1); // DSCP range 32-63
                                    }
                                    
                                    int[] cvg_values = cvg.getValue();
                                    
                                    // Row i of the result pairs value i of cvg with value i of
                                    // cvg2, so the DSCP 32-63 list must have at least as many
                                    // values as the first list. If it has fewer, the index
                                    // exception ends the loop and is caught below.
                                    for (int i=0; i<cvg_values.length; i++) {
                                         AttributeList newRow = new AttributeList();
                                         String oid = profileMoid.getObjectId().toString();
                                         String rowOid = oid + "." + i;
                                         // The row id reuses the profile's class and resource with
                                         // object id "<profile oid>.<index>". For example, profile
                                         // oid "7" and the third value give "7.2".
                                         MOID rowId = new MOID(profileMoid.getClassname(), rowOid, profileMoid.getResourceId());
                                         newRow.add(ATTS_ID, rowId);
                                         // Package the Cos-value in a new valuegroup..
                                         newRow.add(ATTS_COS_VALUES_0_to_31, new NastyHack(new CosValueGroups(new int[] {cvg_values[i]}).toString(), new AxxInteger(cvg_values[i])));
                                         if (cvg2 != null) {
                                             int[] cvg2_values = cvg2.getValue();
                                             newRow.add(ATTS_COS_VALUES_32_to_63, new NastyHack( new CosValueGroups(new int[] {cvg2_values[i]},1).toString(), new AxxInteger(cvg2_values[i])));
                                         }
                                         else newRow.add(ATTS_COS_VALUES_32_to_63, new NastyHack("",  null));
                                             
                                         // BWP and CoS level enums are created without a chosen
                                         // value.
                                         AxxStringEnum bwp =  new AxxStringEnum(ENUM_IN_BWP_INSTANCES, contId);
                                         newRow.add(ATTS_INGRESS_BWP, bwp );
                                         newRow.add(ATTS_COS_LEVEL, new AxxEnum("PRIORITY_LEVELS", contId));
                                         // With a null profile value, createPPDefaultValues always
                                         // returns the default private parameters.
                                         newRow.set(ATT_IN_PPD, createPPDefaultValues(selectedUNI, null, "IngressBWPLink"));
                                         generated_rows.put(rowId, newRow);
                                    }
                                
                                }
                                else { // Model version below 1.4.0
                                    // Older models read only CosTypeValues from CosValueGroup and
                                    // use the single CosTypeValues column.
                                    CosValueGroups cvg = readGroupsFromProfile(profileMoid);

                                    int[] cvg_values = cvg.getValue();

                                    for (int i=0; i<cvg_values.length; i++) {

                                         AttributeList newRow = new AttributeList();
                                         String oid = profileMoid.getObjectId().toString();
                                         String rowOid = oid + "." + i;
                                         MOID rowId = new MOID(profileMoid.getClassname(), rowOid, profileMoid.getResourceId());
                                         newRow.add(ATTS_ID, rowId);
                                         // Package the Cos-value in a new valuegroup..
                                         newRow.add(ATTS_COS_VALUES, new CosValueGroups(new int[] {cvg_values[i]}));
                                         AxxStringEnum bwp =  new AxxStringEnum(ENUM_IN_BWP_INSTANCES, contId);
                                         newRow.add(ATTS_INGRESS_BWP, bwp );
                                         newRow.add(ATTS_COS_LEVEL, new AxxEnum("PRIORITY_LEVELS", contId));
                                         newRow.set(ATT_IN_PPD, createPPDefaultValues(selectedUNI, null, "IngressBWPLink"));
                                         generated_rows.put(rowId, newRow);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // After an exception, the rows generated so far are still cached and
                            // count as loaded, so no load error is logged.
                            e.printStackTrace();
                        }
                        uniDataMap.put(selectedUNI, generated_rows);
                        it = new AxxIteratorWrapper(generated_rows.values());
                        loadingOK = true;
                    }
                }
                else err_msg = "Not able to get data for the selected UNI (from ENUM)";
            }
            
            if (!loadingOK) log.error("Unable to load BWP_COS_SETTINGS:" + err_msg);
        }
        
        return it;
        
    }

    /**
     * Scans the Ethernet service's CosProfile table in batches of 10 and returns the MOID of the
     * first row whose CosProfileName equals the enum's label, not its value. The result is null
     * when no row matches.
     */
    private MOID getCosProfileMoid(AttributeList currentRow) throws OperationException, MBeanException, ClassNotFoundException {
        MOID profile = null;
        // Assigned profile: Iterate to find profile MOID for spec. profile name
        AxxStringEnum cosEnum = (AxxStringEnum) currentRow.getValue("CosProfile");
        
        MOID eth = getEthernetServiceMoid();
        
        TableRef tblRef = (TableRef) getManagementServer().getAttribute(eth, "CosProfile");
        AxxMBTableMBean tbl = (AxxMBTableMBean) MBeanProxy.createInstance(tblRef.getMoid(), getManagementServer());
        
        AxxIterator tblIt = tbl.getRowIterator(null);
        boolean run = true;
        while (tblIt.hasNext() && run) {
            Object[] next_n = tblIt.next_n(10);
            for (int i=0; i < next_n.length && run; i++) {
                MoAttributeList row = (MoAttributeList) next_n[i];
                String identifier = ((AxxString) row.getValue("CosProfileName")).value();
                if (identifier.equals(cosEnum.getLabel())) {
                    profile = row.getMOID();                    
                    run=false;
                }
            }
        }
        tblIt.close();
        return profile;
    }

    private MOID getEthernetServiceMoid() {
        RID rid = getModel().getResourceId();
        // Fixed class name and object id under the model's resource id; getCosProfileMoid reads
        // the CosProfile table reference from this object.
        return new MOID("no.dravivio.im.vines.es.EthernetServicesHandler", "310", rid);
    }

    /*
     * Recylce data from UNI-table.
     */
    private HashMap<MOID, AttributeList> readGroupsFromUNI(MOID selectedUNI, AttributeList currentRow, AxxEnum eProfileType) {
        HashMap<MOID, AttributeList> holder = new LinkedHashMap<MOID, AttributeList>();
        
        // Get model version
        boolean bDSCPSupported = getManagementServer().getFeatures(selectedUNI, false).isEnabled("model_1_4_0");
        // The requested columns must match the attributes read from each row in the loop below.
        String[] cols;
        if (bDSCPSupported) {
            cols = new String[] { ATTS_COS_VALUES_0_to_31, ATTS_COS_VALUES_32_to_63, ATTS_BWP, ATTS_COS };
        }
        else { // Model version below 1.4.0
            cols = new String[] { ATTS_COS_VALUES, ATTS_BWP, ATTS_COS };
        }

        try {
            AxxEnum trlOnUni = (AxxEnum) getManagementServer().getAttribute(selectedUNI, "TargetRateLimitation");
            // The value checked here is read live from the UNI, not taken from the selection row,
            // so a UNI being switched to per-CoS limitation has no rows to reuse.
            if (trlOnUni.value() != UNISelectionTableImpl.TRL_UNI_COS) {
                return holder;
            }
            
            AxxStringEnum curr_prof = (AxxStringEnum) getManagementServer().getAttribute(selectedUNI, "UniCosProfile");
            AxxStringEnum new_prof = (AxxStringEnum) currentRow.getValue("CosProfile");
            // If either profile value is null, the comparison is skipped and the UNI's rows are
            // reused.
            if (curr_prof != null && new_prof != null) {
                if (!curr_prof.value().equals(new_prof.value())) {
                    return holder;
                }
                
            }
            TableRef ingr = (TableRef) getManagementServer().getAttribute(selectedUNI, ATTS_INGRESS_TBL_REF);
            if (ingr.getMoid() != null) {
                AxxMBTableMBean ingrTable = (AxxMBTableMBean) MBeanProxy.createInstance(ingr.getMoid(), getManagementServer());
                AxxIterator ingrIt = ingrTable.getRowIterator(cols);
                while (ingrIt.hasNext()) {
                    Object[] next_n = ingrIt.next_n(10);
                    for (int i=0; i<next_n.length; i++) {
                        MoAttributeList next_row = (MoAttributeList) next_n[i];
                        
                        // The UNI's current profile enum is kept as-is and passed to
                        // createPPDefaultValues, so a "zzzz" profile starts from its current
                        // parameters read through IngressBWPLink.
                        AxxStringEnum bwpAtt = (AxxStringEnum) next_row.getValue(ATTS_BWP);
                        
                        AttributeList newRow = new AttributeList();
                        newRow.add(ATTS_ID, next_row.getMOID());

                        if (bDSCPSupported) {
                            AxxInteger cosValueType0to31 = (AxxInteger) next_row.getValue(ATTS_COS_VALUES_0_to_31);
                            AxxInteger cosValueType32to63 = (AxxInteger) next_row.getValue(ATTS_COS_VALUES_32_to_63);
                            newRow.add(ATTS_COS_VALUES_0_to_31, new NastyHack( new CosValueGroups(new int[] { cosValueType0to31.value() }).toString(), cosValueType0to31));
                            // The 32to63 value is shown only for CosType 4; otherwise the same
                            // empty placeholder as in generated rows is stored.
                            if (eProfileType != null && eProfileType.value() == 4) {//CosTypeDscp
                                newRow.add(ATTS_COS_VALUES_32_to_63, new NastyHack( new CosValueGroups(new int[] { cosValueType32to63.value() }).toString(), cosValueType32to63));
                            }
                            else newRow.add(ATTS_COS_VALUES_32_to_63, new NastyHack("",  null));
                        }
                        else { // Model version below 1.4.0
                            AxxInteger cosValueType = (AxxInteger) next_row.getValue(ATTS_COS_VALUES);
                            newRow.add(ATTS_COS_VALUES, new CosValueGroups(new int[] { cosValueType.value() }));
                        }
                        newRow.add(ATTS_INGRESS_BWP, bwpAtt );
                        
                        newRow.set(ATT_IN_PPD, createPPDefaultValues(selectedUNI, bwpAtt, "IngressBWPLink"));
                        
                        // The device's ClassOfService attribute becomes the CoSLevel column of the
                        // row.
                        AxxEnum cosLevel = (AxxEnum) next_row.getValue(ATTS_COS);
                        newRow.add(ATTS_COS_LEVEL, cosLevel );
                        holder.put(next_row.getMOID(), newRow);
                    }
                }
                ingrIt.close();
                return holder;
            }
        } catch (Exception e) {
            log.error("readGroupsFromUNI " + selectedUNI, e);
        }
        return holder;
    }

    /**
     * Reads CosTypeValues from every row of the profile's CosValueGroup table, in iterator order,
     * into one CosValueGroups. On any exception, the object from the no-argument constructor is
     * returned and values read so far are dropped.
     */
    private CosValueGroups readGroupsFromProfile(MOID profile_moid) {
        
        CosValueGroups cvg = new CosValueGroups();
        
        try {
            TableRef tblRef = (TableRef) getManagementServer().getAttribute(profile_moid, "CosValueGroup");
            AxxMBTableMBean tbl = (AxxMBTableMBean) MBeanProxy.createInstance(tblRef.getMoid(), getManagementServer());
            
            AxxIterator tblIt = tbl.getRowIterator(null);
            ArrayList<Integer> vHolder = new ArrayList<Integer>();
            while (tblIt.hasNext()) {
                Object[] next_n = tblIt.next_n(10);
                for (int i=0; i < next_n.length; i++) {
                    MoAttributeList row = (MoAttributeList) next_n[i];
                    AxxInteger cosValueType = (AxxInteger) row.getValue(ATTS_COS_VALUES);
                    vHolder.add(new Integer(cosValueType.value()));
                }
            }
            tblIt.close();
            int[] attrValue = new int[vHolder.size()];
            for (int i=0; i<attrValue.length; i++) {
                Integer v = vHolder.get(i);
                attrValue[i] = v.intValue();
            }

            cvg = new CosValueGroups(attrValue);
        } catch (Exception e) {
            log.error("ES_BWPCosSettingsreadGroupsFromProfile", e);
        }

        return cvg;
    }

    /**
     * iBitRange picks the table and attribute: 0 gives CosValueGroup and CosTypeValues, 1 gives
     * DscpCosValueGroup and DscpCosTypeValues0to31, 2 gives DscpCosValueGroup and
     * DscpCosTypeValues32to63. Values are collected in iterator order; on error, the no-argument
     * CosValueGroups is returned.
     */
    private CosValueGroups readGroupsFromProfile(MOID profile_moid, AxxEnum eProfileType, int iBitRange) {
        
        CosValueGroups cvg = new CosValueGroups();
        
        try {
            String strTableRef = null;
            String strAttributeName = null;
            switch (iBitRange) {
                case 0: // CoS range 0-31
                    strAttributeName = ATTS_COS_VALUES;
                    strTableRef = "CosValueGroup";
                    break;
                case 1: // DSCP range 0-31
                    strAttributeName = "DscpCosTypeValues0to31";
                    strTableRef = "DscpCosValueGroup";
                    break;
                case 2: // DSCP range 32-63
                    strAttributeName = "DscpCosTypeValues32to63";
                    strTableRef = "DscpCosValueGroup";
                    break;
                default:
                    break;
                
            }
            TableRef tblRef = (TableRef) getManagementServer().getAttribute(profile_moid, strTableRef);
            AxxMBTableMBean tbl = (AxxMBTableMBean) MBeanProxy.createInstance(tblRef.getMoid(), getManagementServer());
            
            AxxIterator tblIt = tbl.getRowIterator(null);
            ArrayList<Integer> vHolder = new ArrayList<Integer>();
            while (tblIt.hasNext()) {
                Object[] next_n = tblIt.next_n(10);
                for (int i=0; i < next_n.length; i++) {
                    MoAttributeList row = (MoAttributeList) next_n[i];
                    Object o = row.getValue(strAttributeName);
                    // Values may arrive as AxxInteger or AxxBitInteger; a row with any other type
                    // or no value is skipped, so the list can be shorter than the table.
                    if (o instanceof AxxInteger) {
                        AxxInteger cosValueType = (AxxInteger) row.getValue(strAttributeName);
                        vHolder.add(new Integer(cosValueType.value()));
                    }
                    else if (o instanceof AxxBitInteger) {
                        AxxBitInteger cosValueType = (AxxBitInteger) row.getValue(strAttributeName);
                        // The bit-integer value is narrowed to int with a cast.
                        vHolder.add(new Integer((int)cosValueType.value()));
                    }
                }
            }
            tblIt.close();
            int[] attrValue = new int[vHolder.size()];
            for (int i=0; i<attrValue.length; i++) {
                Integer v = vHolder.get(i);
                attrValue[i] = v.intValue();
            }

            cvg = new CosValueGroups(attrValue);
        } catch (Exception e) {
            log.error("ES_BWPCosSettingsreadGroupsFromProfile", e);
        }

        return cvg;
    }
    /**
     * Loads the current UNI first when the cache is empty, then checks cached UNIs in the map's
     * iteration order until the first error. UNIs with no rows are skipped. The result, null when
     * all pass, is written to "EsUNI_BWP_Error", which clears an earlier error. Any exception is
     * logged and validation then passes.
     */
    public boolean validate() {
        
        try {
            
            String err_msg = null;
            String uni_id = null;
            
            // Check that this table must be loaded, in case it is not in context.
            if (uniDataMap.size() == 0) loadTable();
            
            Iterator<MOID> iter = uniDataMap.keySet().iterator();
            // Check each unique UNI for valiation errors..
            while (iter.hasNext() && err_msg == null) { 
                
                Object key = iter.next();
                Map<MOID, AttributeList> next_uni_bwp_cos = uniDataMap.get(key);
                if (next_uni_bwp_cos.size() > 0) {
                    err_msg = validateCirEirPerUNI((MOID)key, next_uni_bwp_cos);
                }
                if (err_msg!=null) {
                    // The message names the failing UNI through Committable.prettyPrint, followed
                    // by the detail from validateCirEirPerUNI.
                    uni_id = Committable.prettyPrint(key);
                    err_msg = "BWP Assigment per CoS validation failed for " + uni_id + "\n  - " + err_msg;
                }
            }
            
            getModel().set("EsUNI_BWP_Error", err_msg);
        
            return (err_msg==null);
        
        } catch (Exception e) {
            log.error("Validation failed", e);
            return true;
        }
        
    }

    /**
     * Port limit is 400000 by default, 4000000 for "GE" and 40000000 for "XGE". Remaining capacity
     * is that limit minus the UsedIngressCir of the matching selection row. For example, on GE
     * with 1000000 used and two rows with CIR 2000000 and 1500000, the total 3500000 stays under
     * 4000000 but exceeds the remaining 3000000, so the remaining-capacity error is returned. The
     * method returns null when no check fails.
     */
    private String validateCirEirPerUNI(MOID moid, Map<MOID, AttributeList> next_uni_bwp_cos) {

        Integer used_in_cir = 4000;
        
        int limit = 400000;
        int remaining = limit;
        // Port type and used CIR come from the selected row of the UNI given as moid.
        UNISelectionTableImpl table = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
        // If no selection row matches the UNI, remaining stays equal to the limit.
        for (Iterator<AttributeList> rows = table.getAddMap().values().iterator(); rows.hasNext();) {
            AttributeList currentRow = rows.next();
            AxxAttributeListEnum currentUNIData = (AxxAttributeListEnum) currentRow.getValue("UNI");
            if (moid.equals(((AttributeList) currentUNIData.getLabel()).getValue("Id"))) {
                String portType = (String)((AttributeList) currentUNIData.getLabel()).getValue("PortType");
                if (portType != null && "GE".equals(portType)) {
                    limit = 4000000;
                    remaining = 4000000;
                }
                if (portType != null && "XGE".equals(portType)) {
                    limit = 40000000;
                    remaining = 40000000;
                }
                // UsedIngressCir must be set on the matching row, since it is unboxed here.
                used_in_cir = (Integer) currentRow.getValue("UsedIngressCir");
                remaining = remaining - used_in_cir.intValue();
            }
        }
        
        int in_cir = 0;
        int in_eir = 0;
        int eg_cir = 0;
        int eg_eir = 0;
        
        Iterator<AttributeList> iter = next_uni_bwp_cos.values().iterator();
        while (iter.hasNext()) {
            
            AttributeList next_cos_group = iter.next();
            
            if (next_cos_group != null) {
                int cirVal = 0;
                int eirVal = 0;
                
                AxxStringEnum bwp = (AxxStringEnum) next_cos_group.getValue(ATTS_INGRESS_BWP);
                String bwp_name = bwp.value();
                // "NA" and "0" mean no profile and count as zero. "zzzz" is the private profile
                // whose values are in IngressPPData.
                if (!"NA".equals(bwp_name) && !"0".equals(bwp_name)) {
                    if ("zzzz".equals(bwp_name)) {
                        Map<String, Integer> pp_data = (Map<String, Integer>) next_cos_group.getValue(ATT_IN_PPD);
                        if (pp_data != null) {
                            // The private parameter map must hold Integer values under Cir and Eir
                            // when present.
                            cirVal = pp_data.get(PP_KEY_CIR).intValue();
                            eirVal = pp_data.get(PP_KEY_EIR).intValue();
                        }
                    }
                    else {
                        // A named profile's values are fetched by setting
                        // "EsBWPValidationTemplates" to the profile enum, then reading
                        // "EsBWPValidationTemplatesData". The set must come first, and it leaves
                        // the last profile set in the model.
                        getModel().set("EsBWPValidationTemplates", bwp);
                        Map<String, Integer> bwp_data = (Map<String, Integer>) getModel().getValue("EsBWPValidationTemplatesData");
                        cirVal = bwp_data.get(PP_KEY_CIR).intValue();
                        eirVal = bwp_data.get(PP_KEY_EIR).intValue();
                    }
                }
                
                AxxEnum direction = new AxxEnum(1);
                if (direction.value() == 1 ) {
                    in_cir += cirVal; in_eir += eirVal;
                }
                else {
                    eg_cir += cirVal; eg_eir += eirVal;
                }
            }
        }
                
        
        String err_msg = null; String dir = "Ingress";
        // Only the first failing check is reported, in this order: ingress total over the port
        // limit, egress total over it, then ingress total over the remaining capacity.
        if (in_cir > limit) {err_msg = "CIR is above the maximum rate of the port"; dir="Ingress";}
        else if (eg_cir > limit) {err_msg = "CIR is above the maximum rate of the port"; dir="Egress";}
        else if (in_cir > remaining) {err_msg = "CIR is above the remaining CIR capacity of the UNI"; dir="Ingress";}
        
        if (err_msg != null) err_msg = "Invalid " + dir + " BWP parameters: " + err_msg;
        
        return err_msg;
    }

    /**
     * Locks uniDataMap while replacing the Bandwidth, IngressBandwidthProfile and
     * ColourToPriorityMapping enums of every cached row. Rows without these attributes are left
     * unchanged.
     */
    public void updateProfileEnumerators() {
        synchronized (uniDataMap) {
            Iterator<MOID> keyIter = uniDataMap.keySet().iterator();
            while (keyIter.hasNext()) {
                Object key = keyIter.next();
                Map<MOID, AttributeList> uni_rows = uniDataMap.get(key);
                Iterator<AttributeList> uniRowIter = uni_rows.values().iterator();
                while (uniRowIter.hasNext()) {
                    AttributeList next_uni_row = uniRowIter.next();
                    refreshProfileEnum(next_uni_row, ATTS_BWP);
                    refreshProfileEnum(next_uni_row, ATTS_INGRESS_BWP);
                    refreshProfileEnum(next_uni_row, ATTS_CTP);
                }
            }
        }
    }

    /**
     * Rebuilds the enum with its own value, constraint id and container id, and puts it back under
     * the same name by removing the old entry first. It is left unchanged when absent, when it has
     * no constraint id, or when its value is "NA".
     */
    private void refreshProfileEnum(AttributeList attList, String att) {
        
        AxxStringEnum enum_val = (AxxStringEnum) attList.getValue(att);
        if (enum_val != null) {
            String cnstr_id = enum_val.getConstraintId();
            if (cnstr_id != null && !"NA".equals(enum_val.value())) {
                AxxStringEnum new_val = new AxxStringEnum(enum_val.value(), cnstr_id, enum_val.getContainerId());
                attList.removeAttribute(att);
                attList.add(att, new_val);
            }
        }
        
    }

    /**
     * Returns the eight private profile parameters keyed by the PP_KEY names. Only when bwp_val
     * holds "zzzz" are they read from the object that the UNI's ref_att AttRef points to. On any
     * Throwable there, or for every other value including null, the defaults below are used.
     */
    private Map<String, Object> createPPDefaultValues(MOID uni_moid, AxxStringEnum bwp_val, String ref_att) {
        Map<String, Object> dataHolder = new HashMap<String, Object>();
        boolean data_added = false;
        if (bwp_val != null && bwp_val.value() != null && bwp_val.value().equals("zzzz")) {
            // Private BWP in use: Use current settings to initialize BWP.
            try {
                String[] pbwp_atts = new String[] { PP_KEY_NAME, PP_KEY_CBS, PP_KEY_CIR, PP_KEY_EBS, PP_KEY_EIR, PP_KEY_CM, PP_KEY_CF, PP_KEY_RA };
                AttRef bwp_data_ref = (AttRef) getManagementServer().getAttribute(uni_moid, ref_att);
                AttributeList pp_data = getManagementServer().getAttributes(bwp_data_ref.getMoid(), pbwp_atts);
                for (int i=0; i<pbwp_atts.length; i++) {
                    // Each requested name is stored with whatever pp_data holds for it, so a
                    // missing attribute becomes a null entry.
                    dataHolder.put(pbwp_atts[i], pp_data.getValue(pbwp_atts[i]));
                }
                data_added = true;
            }
            catch (Throwable t) {
                // No current settings
                log.warn("Unable to load current private BWP data for " + uni_moid, t);
            }
        }
        
        if (!data_added) {
            // Put default values
            ContId contId = getContraintContainerId();

            // Defaults are name "private", CIR and EIR Integer 0, and unset burst size, colour
            // mode, coupling flag and red admission enums bound to the container id.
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
}
