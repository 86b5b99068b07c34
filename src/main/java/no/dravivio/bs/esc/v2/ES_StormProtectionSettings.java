/*
 * Supplies the storm protection rows for the UNI currently picked in the workflow model, and keeps
 * one ordered row map per UNI in the inherited uniDataMap. loadTable reads the current selection
 * and checks the selected row's target rate limitation. If that does not settle it, it checks the
 * UNI's own attribute on the management server. It then either builds three placeholder rows or
 * reads the UNI's StormProtection table, and returns an iterator over the cached rows. Rows read
 * from the server get an Id column, and their Enable enum is replaced by a Boolean.
 */
package no.dravivio.bs.esc.v2;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.bs.esc.ESAttribute;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

public class ES_StormProtectionSettings extends UNIContextTable implements ESAttribute
{
    public static final String ATTS_ID = "Id";

    public static final String ATTS_STORMPROT = "StormProtection";

    public static final String ATTS_ENABLE = "Enable";

    public static final String ATTS_MAXINFORATE = "MaxInformationRate";

    private static final String NE_ENABLE = "Enable";

    /**
     * Compared with the value of the selected row's TargetRateLimitation enum; only TRL_UNI_EVC
     * and TRL_UNI_EVC_COS lead straight to emulated rows.
     */
    public static final int TRL_UNI = 1;

    public static final int TRL_UNI_COS = 2;

    public static final int TRL_UNI_EVC = 3;

    public static final int TRL_UNI_EVC_COS = 4;

    /** list of all visible columns **/
    public static final String[] columns = {ATTS_ID, ATTS_STORMPROT, ATTS_MAXINFORATE, ATTS_ENABLE};

    /**
     * Container id for the STORM_PROTECTION_TYPE enums of the emulated rows.
     */
    private final ContId contId;

    public ES_StormProtectionSettings(String name, String act, ContId contId)
    {
        super(name, act);
        this.contId = contId;
    }

    @Override
    protected String getRowClassname()
    {
        // Also used as the MOID class of emulated rows, so their ids have the same class as real
        // rows.
        return "no.dravivio.im.bs.esc.ESSTORMPROTECTION";
    }

    public List getAllColumnNames()
    {
        return Arrays.asList(columns);
    }

    public String getLabel()
    {
        return "Storm Protection";
    }

    /**
     * Rows are built at most once per UNI: once the map exists, later calls return it whatever the
     * current limitation is. With no MOID selection, or no matching row, the result is an empty
     * iterator.
     */
    protected AxxIterator loadTable()
    {
        AxxIterator it = EmptyIterator.getInstance();
        MOID selectedUNI = null;
        int trl = TRL_UNI;
        // A MOID here is the key into the selected-UNIs table's add map; without a matching row,
        // trl stays TRL_UNI and selectedUNI stays null.
        Object tmpSelection = getModel().getValue("EsCurrentUNI");
        if (tmpSelection instanceof MOID) {
            UNISelectionTableImpl table = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
            AttributeList currentRow = table.getAddMap().get(tmpSelection);
            if (currentRow != null) {
                AxxAttributeListEnum currentUNIData = (AxxAttributeListEnum) currentRow.getValue("UNI");
                // The UNI enum's label is an AttributeList whose Id entry is the UNI's MOID.
                selectedUNI = (MOID) ((AttributeList) currentUNIData.getLabel()).getValue("Id");
                AxxEnum trlTmp = (AxxEnum) currentRow.getValue("TargetRateLimitation");
                trl = trlTmp.value();
            }
        }
        if (selectedUNI != null) {
            Map uniRows = (Map) uniDataMap.get(selectedUNI);
            if (uniRows == null) {
                // The empty map is registered before loading, so a failure has to remove it again
                // in the catch below. For example, trl 3 gives emulated rows with no server call,
                // and trl 1 with a server value of UNI_EVC also gives emulated rows.
                uniRows = new LinkedHashMap();
                uniDataMap.put(selectedUNI, uniRows);
                if (trl == TRL_UNI_EVC || trl == TRL_UNI_EVC_COS) {
                    createEmulatedRows(uniRows);
                } else {
                    ManagementServer server = getManagementServer();
                    try {
                        AxxEnum uniTrl = (AxxEnum) server.getAttribute(selectedUNI, "TargetRateLimitation");
                        if (uniTrl.getId().equals("UNI_EVC")) {
                            createEmulatedRows(uniRows);
                        } else {
                            loadRowsFromUNI(selectedUNI, uniRows);
                        }
                    } catch (Exception e) {
                        // Nothing is kept for a UNI whose settings could not be read, so the next
                        // load reads them again.
                        uniDataMap.remove(selectedUNI);
                        // An ApplicationException from loadRowsFromUNI is caught here as well, and
                        // is wrapped a second time.
                        throw new ApplicationException("Could not load stormprotection settings from uni " + selectedUNI, e);
                    }

                }
            }
            // LinkedHashMap keeps insertion order, so rows come out in the order they were read or
            // created.
            it = new AxxIteratorWrapper(uniRows.values());
        }
        return it;
    }

    /**
     * Reads the UNI's StormProtection table through an MBean proxy in batches of 12 and stores
     * each row under its own MOID. A repeated MOID overwrites the earlier row.
     */
    private void loadRowsFromUNI(MOID uni, Map uniRows)
    {
        ManagementServer server = getManagementServer();
        AxxIterator stormIter = null;
        try {
            TableRef stormRef = (TableRef) server.getAttribute(uni, "StormProtection");
            AxxMBTableMBean stormTable = (AxxMBTableMBean) MBeanProxy.createInstance(stormRef.getMoid(), server);
            stormIter = stormTable.getRowIterator(null);
            while (stormIter.hasNext()) {
                Object[] next_n = stormIter.next_n(12);
                for (int i = 0; i < next_n.length; i++) {
                    MoAttributeList next = (MoAttributeList) next_n[i];
                    next.add(ATTS_ID, next.getMOID());
                    AxxEnum enable = (AxxEnum) next.getValue(ATTS_ENABLE);
                    if (enable.getId().equals("ENABLED")) {
                        // NE_ENABLE names the same column as ATTS_ENABLE, so ENABLED becomes TRUE
                        // and any other id becomes FALSE.
                        next.set(NE_ENABLE, Boolean.TRUE);
                    } else {
                        next.set(NE_ENABLE, Boolean.FALSE);
                    }
                    uniRows.put(next.getMOID(), next);
                }

            }
        } catch (Exception e) {
            throw new ApplicationException("Could not load stormprotection settings from uni " + uni.toString(), e);
        } finally {
            if (stormIter != null) {
                // Closed whether or not the reading failed.
                stormIter.close();
            }
        }

    }

    /**
     * Creates rows "#:1" to "#:3" with storm protection types 1 to 3, each disabled with a maximum
     * information rate of 0.
     */
    private void createEmulatedRows(Map uniRows)
    {
        for (int i = 1; i <= 3; i++) {
            MOID rowId = new MOID(getRowClassname(), "#:" + i, new RID("ESC"));
            AttributeList list = new AttributeList();
            list.add(ATTS_ID, rowId);
            list.add(ATTS_STORMPROT, new AxxEnum(i, "STORM_PROTECTION_TYPE", contId));
            list.add(ATTS_ENABLE, Boolean.FALSE);
            Integer mir = new Integer(0);
            list.add(ATTS_MAXINFORATE, mir);
            uniRows.put(rowId, list);

        }

    }

    public boolean validate()
    {
        // No check is made; the table is always accepted.
        return true;
    }
}
