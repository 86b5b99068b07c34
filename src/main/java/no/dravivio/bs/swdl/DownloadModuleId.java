/*
 * Identifies a download module by network element, name, type and index, without its software
 * lists, so it can be serialized and passed to status callbacks. The type constants also serve as
 * indexes into typeStrings.
 */
package no.dravivio.bs.swdl;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

public class DownloadModuleId implements Serializable{
    private static final long serialVersionUID = -5800454909369959189L;
    public static final int NETWORK = 0;
    public static final int SOFTWARE = 1;
    public static final int FIRMWARE = 2;
    public static final int LICENSE = 3;
    public static final int MGTAPP = 4;
    public static final int CONFIG = 5;         
    public static final int SCRIPT = 6;

    /**
     * Ordered to match the type constants: NETWORK maps to "NR", SCRIPT to "SRT".
     */
    public static String [] typeStrings = { "NR","SW","FW", "LIC", "MGTAPP", "CFG", "SRT" };

    protected MOID ne;
    protected String name;
    protected int type;
    /**
     * Stays -1 until setIndex is called; NEModule.addDownloadModule sets it to the module's key in
     * its maps.
     */
    protected int index = -1;
    protected boolean canRestart = false;

    public DownloadModuleId(MOID ne, String name, int type, boolean canRestart) {
        this.ne = ne;
        this.name = name;
        this.type = type;
        this.canRestart = canRestart;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int idx) {
        index = idx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public MOID getNe() {
        return ne;
    }

    public boolean canRestart() {
        return canRestart;
    }

    public void setCanRestart(boolean canRestart) {
        this.canRestart = canRestart;
    }
}
