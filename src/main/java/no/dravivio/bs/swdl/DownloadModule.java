/*
 * Holds the software lists of one downloadable module of a network element, each list made of
 * SoftwareEntry objects. The bank list holds what the element reports, and the software list holds
 * the files that can be sent to it. NEModule fills both through setBankList and setSwList, and
 * each setter copies the index of a matching old entry onto its replacement so indexes survive a
 * refresh. getSoftware joins both lists, while getDownloadModuleId cuts the module down to its
 * serializable identity.
 */
package no.dravivio.bs.swdl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Env;
import no.dravivio.mgt.MOID;

public class DownloadModule extends DownloadModuleId implements Serializable {
    private static final long serialVersionUID = -6975004626327022859L;
    /**
     * Null until NEModule first sets it; getSoftware and the setters skip the index carry-over
     * while it is null.
     */
    private ArrayList bankList = null;
    private ArrayList swList = null;
    private String partNumber;
    private String eqType;

    public DownloadModule(MOID ne, String name, int type) {
        super(ne, name, type, false);
    }

    public DownloadModule(MOID ne, String name, int type, boolean canRestart) {
        super(ne, name, type, canRestart);
    }

    /**
     * Returns a new list each call, bank entries first, but the entries themselves are the ones
     * held here.
     */
    public List getSoftware() {
        ArrayList list = new ArrayList();
        if (bankList != null) list.addAll(bankList);
        if (swList != null) list.addAll(swList);
        return list;
    }

    /**
     * Bank entries are matched by type: if the old list has an entry of type 3 with index 5, a new
     * entry of type 3 gets index 5. Once a list is set, the new list must not be null.
     */
    public void setBankList(ArrayList newBankList) {
        if (bankList != null) {
            Iterator i = newBankList.iterator();
            while (i.hasNext()) {
                SoftwareEntry entry = (SoftwareEntry) i.next();
                SoftwareEntry find = findBank(entry.getType());
                if (find != null) {
                    entry.setIndex(find.getIndex());
                }
            }
        }
        bankList = newBankList;
    }

    private SoftwareEntry findBank(int type) {
        Iterator i = bankList.iterator();
        while (i.hasNext()) {
            SoftwareEntry entry = (SoftwareEntry) i.next();
            if (entry.getType() == type) return entry;
        }
        return null;
    }

    /**
     * Software entries are matched by location string instead of type, so a file keeps its index
     * while its location stays the same.
     */
    public void setSwList(ArrayList newSwList) {
        if (swList != null) {
            Iterator i = newSwList.iterator();
            while (i.hasNext()) {
                SoftwareEntry entry = (SoftwareEntry) i.next();
                SoftwareEntry find = findSw(entry.getLocation());
                if (find != null) {
                    entry.setIndex(find.getIndex());
                }
            }
        }
        swList = newSwList;
    }

    private SoftwareEntry findSw(String location) {
        Iterator i = swList.iterator();
        while (i.hasNext()) {
            SoftwareEntry entry = (SoftwareEntry) i.next();
            if (entry.getLocation().equals(location)) return entry;
        }
        return null;
    }

    public String getEqType() {
        return eqType;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNr) {
        partNumber = partNr;
    }

    /**
     * The copy carries the index, so NEModule.getDownloadModule can map it back to this module.
     */
    public DownloadModuleId getDownloadModuleId() {
        DownloadModuleId dm = new DownloadModuleId(ne, name, type, canRestart);
        dm.setIndex(index);
        return dm;
    }

    /**
     * The key is built from type string and name: type SOFTWARE and name "Application" give
     * "SW.Application.partnumber". When the key is absent, the current part number is kept.
     */
    public void setConfig(Env config) {
        partNumber = config.getString(getTypeString() + "." + name + ".partnumber", partNumber);
    }

    /**
     * type must lie in 0 to 6, the range of typeStrings, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getTypeString() {
        return typeStrings[type];
    }

    public void setEqType(String eqType) {
        this.eqType = eqType;
    }

    public ArrayList getBankList() {
        return bankList;
    }

    public ArrayList getSwList() {
        return swList;
    }
}
