/*
 * Contract of the software download bean, with the constants its callers and implementation share.
 * Feature flags are distinct powers of two, combined into the bitmask that getDownloadFeatures
 * returns. The other constants name the software location type passed to getSoftwareEntries and
 * the file transfer protocol returned by getFileTransferServiceType.
 */
package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.mgt.MOID;

public interface SWDownloadMBean {
    /**
     * Bit flags tested with bitwise AND; e.g. a mask of 5 (1 | 4) means FEATURE_CAN_RESTART and
     * FEATURE_PROGRESS are set and all others clear.
     */
    public final static int FEATURE_CAN_RESTART = 1;
    public final static int FEATURE_AUTOSWITCH_BANK = 2;
    public final static int FEATURE_PROGRESS = 4;
    public final static int FEATURE_MANUAL_RESTART = 8;
    public final static int FEATURE_MANUAL_RESTART_SCHEDULED = 16;
    public final static int FEATURE_UPDATE_POLICY = 32;
    public final static int FEATURE_REVERT_SWNR = 64;
    public final static int FEATURE_DETAILED_PROGRESS = 128;
    public final static int FEATURE_RESCHEDULE_DOWNLOAD = 256;
    public final static int FEATURE_RESCHEDULE_ACTIVATION = 512;
    public final static int FEATURE_CANCEL = 1024;
    public final static int FEATURE_SWITCH_BANK = 2048;
    public final static int FEATURE_ROLLBACK = 4096;
    public final static int FEATURE_NR_ALIGN = 8192;
    public final static int FEATURE_ERASE_CDB = 16384;
    public final static int FEATURE_NR_COMMIT = 32768;
    public final static int FEATURE_RESCHEDULE_COMMIT = 65536;

    /**
     * Values for the swType argument of getSoftwareEntries.
     */
    public final static int SWTYPE_NE 			= 0;
    public final static int SWTYPE_FILESERVER 	= 1;

    /**
     * Results of getFileTransferServiceType; the implementation returns FT_TFTP when no module is
     * cached for the NE.
     */
    public final static int FT_TFTP = 1;
    public final static int FT_SSHD = 2;


	public List getDownloadModuleIds(MOID moid);
	public int getDownloadFeatures(MOID moid);
	public SoftwareEntry getNeStatusInfo(MOID moid);

	public MOID getFileTransferService(MOID neid);
	public int getFileTransferServiceType(MOID neid);

    public List getSoftwareEntries(DownloadModuleId moduleId, int swType);
    public boolean startDownload(DownloadModuleId moduleId, SoftwareEntry swEntry, Date reset, boolean autoSwitch);
    public boolean startUpload(DownloadModuleId moduleId, SoftwareEntry swEntry);
    public boolean startUpload(DownloadModuleId moduleId, SoftwareEntry swEntry, DownloadDataSet ds);
    public DownloadDataSet initDownload(DownloadModuleId moduleId, SoftwareEntry swEntry);
    public boolean startDownload(DownloadDataSet ds);
    public boolean cancelDownload(DownloadModuleId moduleId, SoftwareEntry swEntry);
    public void addStatusListener(MOID moid, IStatusFeedback status);
    public void removeStatusListener(IStatusFeedback status);
	public ArrayList getLicensedFeatures(MOID moid);
	public boolean restart(DownloadModuleId moduleId);

	public Date getNeTime(MOID neid);

	public boolean invoke(DownloadDataSet ds);
}
