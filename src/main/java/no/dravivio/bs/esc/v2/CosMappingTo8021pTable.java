/*
 * Rebuilds a table of CoS-level to 802.1p-priority rows from the management server on each read.
 * getValue takes the model's "EsCosMapping" selection. For any value other than "0", it follows
 * the CoS root object to its mapping profiles and finds the profile row whose "Name" equals the
 * selection's "Id". It then copies every row of that profile's mapping table into this table. A
 * value of "0" empties the table. When the selection is unset, the rows kept from an earlier read
 * are returned as they are.
 */
package no.dravivio.bs.esc.v2;

import java.util.Arrays;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxString;
import no.dravivio.im.common.wfm.oldimpl.AbstractWFTable;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

/**
 * This table iterator can be used to map one table into another table
 * The added rows wil be defined by adding data extracted from the original table
 * 
 */
public class CosMappingTo8021pTable extends AbstractWFTable {

    private static final String ATTS_ID = "Id";
    private static final String ATTS_COS_LEVEL = "CosLevel";
    private static final String ATTS_IEE8021P = "Dot1pPriority";

    /**
     * Column order Id, CosLevel, Dot1pPriority, returned by getAllColumnNames and matched by the
     * order values are added to each row in getValue.
     */
    private String[] columns = {ATTS_ID,
                          ATTS_COS_LEVEL,
                          ATTS_IEE8021P
    };

    public CosMappingTo8021pTable(String name, String act, ContId contid) {
        super(name, act, null);
    }

    public void setValue(Object value) {
        super.setValue(value);
    }

    public String getLabel() {
        return "Cos Mapping to 802.1p Mapping";
    }

    public Object getValue() {
        Object o = getModel().getValue("EsCosMapping");
        if (o != null) {
            AxxIterator tableIter = null;
            try {
                // The selection's label is the attribute list built by CosMappingImpl, and its
                // "Id" is the profile name searched for below.
                AxxAttributeListEnum en = (AxxAttributeListEnum) o;
                String value = (String) en.getValue();
                if (!value.equals("0")) {
                    //  get COS profile key
                    RID rid = getModel().getResourceId();
                    // Any failing server call or cast from here on lands in the catch below, which
                    // only logs, so the table keeps whatever rows it held at that moment.
                    MOID cosRoot = new MOID("no.dravivio.im.vines.cos.CoS", "494", rid);
                    ManagementServer server = getManagementServer();
                    AttRef cosMapProfiles = (AttRef) server.getAttribute(cosRoot, "CosMappingProfile");

                    // COS mapping profiles
                    AttRef cosMap802Ref = (AttRef)
                        server.getAttribute(cosMapProfiles.getMoid(), "CosLevelTo8021pProfile");

                    // create & iterate profiles.
                    AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(cosMap802Ref.getMoid(), server);

                    tableIter = table.getRowIterator(null);

                    AttributeList cosMappingAtts = (AttributeList) en.getLabel();
                    String profileName = (String) cosMappingAtts.getValue("Id");

                    while (tableIter.hasNext()) {
                        // Rows come in batches of up to 12; the loop uses the returned array's
                        // length, so a short last batch is handled.
                        Object[] next_n = tableIter.next_n(12);
                        for (int i = 0; i < next_n.length; i++) {
                            MoAttributeList next = (MoAttributeList) next_n[i];
                            AxxString tmpProfileName = (AxxString) next.getValue("Name");
                            if (profileName.equals(tmpProfileName.value())){
                                // The table is cleared only on a name match, so with no matching
                                // profile the earlier rows stay; if several profiles share the
                                // name, each match clears again and the last one's rows remain.
                                clear();
                                TableRef ref = (TableRef) next.getValue("CosLevelTo8021pMapping");
                                AxxMBTableMBean mapTable = (AxxMBTableMBean) MBeanProxy.createInstance(ref.getMoid(), server);
                                AxxIterator mapTableIter = mapTable.getRowIterator(null);
                                while (mapTableIter.hasNext()) {
                                    Object[] n = mapTableIter.next_n(10);
                                    for (int j = 0; j < n.length; j++) {
                                        MoAttributeList cosMapAtts = (MoAttributeList) n[j];
                                        AttributeList newRow = new AttributeList();
                                        // The source row's MOID serves as the row Id, while
                                        // CosLevel and Dot1pPriority are copied over as the source
                                        // row's own attribute objects.
                                        newRow.add(ATTS_ID,  cosMapAtts.getMOID());
                                        newRow.add(cosMapAtts.getAttribute(ATTS_COS_LEVEL));
                                        newRow.add(cosMapAtts.getAttribute(ATTS_IEE8021P));
                                        addRow(newRow);
                                    }
                                }
                                mapTableIter.close();
                            }
                        }

                    }
                } else {
                    clear();
                }
            } catch (Exception e) {
                log.error("Could not load " + getLabel() + " table", e);
            } finally {
                // The profile iterator is closed whether loading succeeded or failed; it is still
                // null when the value was "0" or the failure came before it was opened.
                if (tableIter != null) {
                    tableIter.close();
                }
            }
        }
        // The result iterates the rows currently in the add map, whether just loaded, cleared or
        // left from before.
        return new AxxIteratorWrapper(getAddMap().values());
    }

    /**
     *
     * @param row row data
     * @param rowNum sequence number of the row
     * @return new row identifier
     */
    public MOID createRowId(AttributeList row, int rowNum) {
        // Ids take the form "503:<rowNum>" under a "DBResource" resource, so rowNum 3 gives
        // "503:3".
        MOID moid = new MOID("no.dravivio.im.vines.cos.CosLevelTo8021pProfile",
                             "503:" + rowNum,
                             new RID("DBResource"));
        return moid;
    }

    public List<String> getAllColumnNames() {
        return Arrays.asList(columns);
    }
}
