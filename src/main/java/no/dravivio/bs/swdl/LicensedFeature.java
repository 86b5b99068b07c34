package no.dravivio.bs.swdl;

import java.io.Serializable;

/**
 * Pairs a licence feature reported by the network element, and whether it is enabled, with the
 * software entries that add or remove it. NEModule.getLicensedFeatures builds these objects and
 * attaches the matching entries. canAdd and canRemove report whether such an entry was found.
 */
public class LicensedFeature implements Serializable {
    static final long serialVersionUID = -7889718745028300722L;
    private String name;
    private boolean enabled;
    private SoftwareEntry addEntry;
    private SoftwareEntry removeEntry;
    private DownloadModuleId moduleId;

    public LicensedFeature(String name, boolean enabled, DownloadModuleId moduleId) {
        this.name = name;
        this.enabled = enabled;
        this.moduleId = moduleId;
    }

    /**
     * Equality uses the name alone, so features from different modules, or with different enabled
     * states, compare equal. The name must not be null.
     */
    public boolean equals(Object obj) {
    	boolean res = false;
    	if (obj instanceof LicensedFeature){
        	LicensedFeature lf = (LicensedFeature) obj;
        	res = getName().equals(lf.getName());
    	}
        return res;
    }

    public boolean canAdd() {
        return addEntry != null;
    }

    public boolean canRemove() {
        return removeEntry != null;
    }

    public SoftwareEntry getAddEntry() {
        return addEntry;
    }

    public void setAddEntry(SoftwareEntry addEntry) {
        this.addEntry = addEntry;
    }

    public SoftwareEntry getRemoveEntry() {
        return removeEntry;
    }

    public void setRemoveEntry(SoftwareEntry removeEntry) {
        this.removeEntry = removeEntry;
    }

    public DownloadModuleId getModuleId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
