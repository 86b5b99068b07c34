/*
 * Holds one software item tracked by the download code: its type code, name, version, location,
 * date, and a combined status code and progress percentage. It also offers a read-only Map view of
 * six of these fields. initMap builds that view lazily on the first Map read, and after that each
 * setter for a mirrored field writes the new value into it, so writing the public fields directly
 * leaves the map stale. setStatus and setProgress together keep the status string in the form
 * "code|progress" or just "code". update copies the tracked fields from another entry in an order
 * that leaves both the status code and the progress current.
 */
package no.dravivio.bs.swdl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SoftwareEntry implements Serializable, Map {
    /**
     * Kept constant so Java serialization still accepts stored entries after the class is
     * recompiled, as long as the fields stay compatible.
     */
    static final long serialVersionUID = -7889000745028300722L;

    /**
     * Type codes; isBank treats every code from 0 up to 7 as a bank, so TYPE_NEBANK8 and the codes
     * above it fall outside that range.
     */
    public final static int TYPE_UNKNOWN = -1;
    public final static int TYPE_NEBANK = 0;
    public final static int TYPE_NEBANK8 = 8;
    public final static int TYPE_LICENSE = 9;
    public final static int TYPE_NECONFIG = 10;
    public final static int TYPE_FILE = 11;
    public final static int TYPE_ZIP = 12;
    public final static int TYPE_TFTP = 13;
    public final static int TYPE_SFTP = 14;
public final static int TYPE_AGG5 = 15;
public final static int TYPE_AGG6 = 16;
public final static int TYPE_ROLLBACK = 17;
public final static int TYPE_SC1 = 18;
public final static int TYPE_SC2 = 19;
public final static int TYPE_AU = 20;

    /**
     * Negative progress values are markers rather than percentages; getStatus and setProgress
     * append the progress only when it is 0 or more, so these three never appear in the status
     * string.
     */
    public final static int PROGRESS_ERROR = -3;
    public final static int PROGRESS_INDETERMINATE = -2;
    public final static int PROGRESS_IDLE = -1;
    public final static int PROGRESS_FINISHED = 100;

    /**
     * Status codes kept in statusInt and written as the leading number of the status string.
     */
    public final static int STATUS_NONE = -1;
    public final static int STATUS_INACTIVE = 0;
    public final static int STATUS_ACTIVE = 1;
    public final static int STATUS_ERROR = 2;
    public final static int STATUS_DOWNLOAD = 3;
    public final static int STATUS_FLASHING = 4;
    public final static int STATUS_RESETTING = 5;
    public final static int STATUS_SWITCHING = 6;
    public final static int STATUS_FINISHED = 7;
    public final static int STATUS_UPLOAD = 8;
    public final static int STATUS_ADMINISTRATIVE = 9;
    public final static int STATUS_AWAIT_DOWNLOAD = 10;
    public final static int STATUS_AWAIT_UPLOAD = 11;
    public final static int STATUS_AWAIT_ACTIVATION = 12;
    public final static int STATUS_ACTIVATING = 13;
    public final static int STATUS_ROLLBACK = 14;

    public final static int STATUS_STANDBY = 15;
    public final static int STATUS_NR_MISMATCH = 16;
	public final static int STATUS_INIT_DOWNLOAD = 17;
	public final static int STATUS_CANCEL_DOWNLOAD = 18;
	public final static int STATUS_NR_ALIGNMENT = 19;
	public final static int STATUS_AWAIT_NR_COMMIT = 20;
	public final static int STATUS_LOCAL_CACHING = 21;
	public final static int STATUS_LOCAL_CACHED = 22;

	/**
	 * Set from a class-wide counter at construction, so entries built in one JVM get 0, 1, 2 and
	 * so on unless setIndex replaces the value.
	 */
	public int index = 0;
    public int type = TYPE_UNKNOWN;
    public String name = "";
    public String version = "";
    /**
     * Status string kept in step by setProgress; it is also the value of the Status key in the map
     * view.
     */
    public String status = "";
    public String location = "";
    public Date date = null;
    public DownloadModuleId moduleId = null;
    private int progress = PROGRESS_IDLE;
    private int statusInt = STATUS_NONE;
    private String addStatusText = "";
	private boolean editable = false;
	private int features = 0x0;
    /**
     * Transient, so neither the user data nor the built map survives serialization; after an entry
     * is read back, user data is null and the map is rebuilt on the next Map read.
     */
    private transient Object userData;
    private transient HashMap map;
    private static int indexCounter = 0;
    /**
     * Holds the value passed to setExtendedProgress, and -1 until then.
     */
    private int filecount = -1;

	private boolean autoAlign = false;
	private boolean rewriteMAC = false;

    public SoftwareEntry() {
        // Builds the initial status string "-1", since the code is STATUS_NONE and progress starts
        // at PROGRESS_IDLE.
        setStatus(STATUS_NONE);
        index = indexCounter++;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        // With progress 0 or more the string is rebuilt from the code, so code 3 and progress 40
        // give "3|40"; otherwise the status field is returned as it was last set.
        if (progress>-1) {
            return ""+statusInt+"|"+progress;
        }
        return ""+status;
    }

    public int getStatusInt() {
        return statusInt;
    }

    public String getAdditionalStatusInfo() {
        return addStatusText;
    }

    public int getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public void setLocation(String location) {
        this.location = location;
        // Mirrors into the map only once it has been built; before that, initMap reads the field
        // directly.
        if (map != null) {
            map.put("Location", location);
        }
    }

    public void setName(String name) {
        this.name = name;
        if (map != null) {
            map.put("Name", name);
        }
    }

    public void setStatus(int status) {
        // Rebuilds the status string from the new code and the current progress, which also
        // updates the map's Status key.
        this.statusInt = status;
        setProgress(progress);
    }

    public void setAdditionalStatusInfo(String txt) {
        this.addStatusText = txt;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Example: code 4 with progress 75 gives "4|75"; with PROGRESS_INDETERMINATE (-2) it gives
        // just "4".
        if (progress>-1) {
            this.status = ""+statusInt+"|"+progress;
        } else {
        this.status = ""+statusInt;
        }
        if (map != null) {
            map.put("Status", status);
        }
    }

    public void setExtendedProgress(int extprogr) {
        // Only stored; it changes neither the status string nor the map.
        this.filecount = extprogr;

    }

    public void setType(int type) {
        this.type = type;
        if (map != null) {
            map.put("Type", new Integer(type));
        }
    }

    public void setType(String typeStr) {
	    // Matching ignores case; any string other than tftp, file or zip leaves the type
	    // unchanged, and a null string throws NullPointerException.
	    typeStr = typeStr.toLowerCase();
	    if ("tftp".equals(typeStr)) {
	        setType(TYPE_TFTP);
        } else if ("file".equals(typeStr)) {
	        setType(TYPE_FILE);
        } else if ("zip".equals(typeStr)) {
	        setType(TYPE_ZIP);
        }
    }

    public void setVersion(String version) {
        this.version = version;
        if (map != null) {
            map.put("Version", version);
        }
    }

    public boolean isBank() {
        // True for type codes 0 through 7, so 3 counts as a bank and 8 (TYPE_NEBANK8) does not.
        return (getType() >= TYPE_NEBANK && getType() < TYPE_NEBANK8);
    }

    public boolean isZip() {
        return getType() == TYPE_ZIP;
    }

    public boolean isTFTP() {
        return getType() == TYPE_TFTP;
    }

    public boolean isConfig() {
        return getType() == TYPE_NECONFIG;
    }

    public boolean isFile() {
        return getType() == TYPE_FILE;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        if (map != null) {
            map.put("Date", date);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean b) {
        this.editable = b;
    }

    public boolean isLicense() {
        return getType() == TYPE_LICENSE;
    }

    public int size() {
        // The map view is created on first use, so each read method sees the values copied from
        // the fields at that moment, later updated by the setters.
        if (map==null) {
            initMap();
        }
        return map.size();
    }

    public void clear() {
    }

    public boolean isEmpty() {
        if (map==null) {
            initMap();
        }
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        if (map==null) {
            initMap();
        }
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        if (map==null) {
            initMap();
        }
        return map.containsValue(value);
    }

    public Collection values() {
        if (map==null) {
            initMap();
        }
        return map.values();
    }

    public void putAll(Map m) {
    }

    public Set entrySet() {
        if (map==null) {
            initMap();
        }
        return map.entrySet();
    }

    public Set keySet() {
        if (map==null) {
            initMap();
        }
        return map.keySet();
    }

    public Object get(Object key) {
        if (map==null) {
            initMap();
        }
        return map.get(key);
    }

    public Object remove(Object key) {
        return null;
    }

    public Object put(Object key, Object value) {
        return null;
    }

    /**
     * Copies six fields into a new map under fixed keys; Date may be null and Type is boxed as an
     * Integer.
     */
    private void initMap() {
        map = new HashMap();
        map.put("Type", new Integer(type));
        map.put("Date", date);
        map.put("Location", location);
        map.put("Name", name);
        map.put("Status", status);
        map.put("Version", version);
    }

    public String getActualLocation() {
        // A "|" takes precedence, so "ne1|/sw/app.bin" gives "/sw/app.bin". Without one, the part
        // after the last "/" is returned, so "dir/sub/app.bin" gives "app.bin". A location with
        // neither character is returned whole.
        String loc = location;
        int idx = loc.indexOf("|");
        if (idx != -1) {
            loc = loc.substring(idx+1);
        } else {
            idx = loc.lastIndexOf("/");
            if (idx != -1) {
                loc = loc.substring(idx+1);
            }
        }
        return loc;
    }

    public String getArchive() {
        String loc = location;
	    // The match is case-sensitive and uses the first ".zip". For "/pkg/bundle.zip/inner/a.bin"
	    // the prefix "/pkg/bundle.zip" is kept and then cut to "bundle.zip". A location without
	    // ".zip" gives null.
	    int idx = loc.indexOf(".zip");
	    if (idx == -1) {
	        return null;
	    }
	    loc = loc.substring(0, idx+4);
	    idx = loc.lastIndexOf("/");
	    if (idx != -1) {
            loc = loc.substring(idx+1);
        }
        return loc;
    }

	public int getIndex()
	{
		return this.index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public void update(SoftwareEntry entry)
	{
		// setStatus must come before setProgress: setStatus rebuilds the status string with the
		// old progress, and setProgress then rebuilds it with the copied progress. The index,
		// module id, features, user data, additional status text, extended progress and the
		// alignment and MAC flags are not copied.
		setStatus(entry.getStatusInt());
		setProgress(entry.getProgress());
		setName(entry.getName());
		setType(entry.getType());
		setLocation(entry.getLocation());
		setDate(entry.getDate());
		setEditable(entry.isEditable());
		setVersion(entry.getVersion());
	}

    /** Returns the progress of a percentage of completed SWDL.
     * If the progress is not known (PROGRESS_INDETERMINATE), the function returns PROGRESS_INDETERMINATE.
     * If the progress has not started (PROGRESS_IDLE), the function returns PROGRESS_IDLE.   **/
    public int getProgress() {
	    return progress;
    }

    public int getExtendedProgress() {
    	return filecount;
    }

    /** Sets the user data. **/
    public void setUserData(Object data) {
        this.userData = data;
    }

    /** Gets the user data. **/
    public Object getUserData() {
        return userData;
    }

    public DownloadModuleId getModuleId() {
        return moduleId;
    }

    public void setModuleId(DownloadModuleId moduleId) {
        this.moduleId = moduleId;
    }

	public int getFeatures() {
		return features;
	}

	public void setFeatures(int features) {
		this.features = features;
	}

	public boolean isAutoAlign() {
		return autoAlign;
	}

	public void setAutoAlign(boolean autoAlign) {
		this.autoAlign = autoAlign;
	}

	public boolean isRewriteMAC() {
		return rewriteMAC;
	}

	public void setRewriteMAC(boolean rewriteMAC) {
		this.rewriteMAC = rewriteMAC;
	}
}
