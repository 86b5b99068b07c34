/*
 * Management interface through which clients query and drive software transfers per network
 * element. Its constants describe what an element supports, which software list to read and which
 * file transfer service is used.
 */
package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.mgt.MOID;

public interface AuSWDownloadMBean {

    /**
     * Each FEATURE_ value is a distinct power of two, so several fit in the one int returned by
     * getDownloadFeatures. For example, FEATURE_CAN_RESTART | FEATURE_PROGRESS is 5, and a test
     * such as (features & FEATURE_CANCEL) != 0 checks a single flag.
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
    public final static int SWTYPE_NE = 0;
    public final static int SWTYPE_FILESERVER = 1;

    /**
     * Values returned by getFileTransferServiceType; AuSWDownload falls back to FT_TFTP when it
     * has no module for the element.
     */
    public final static int FT_TFTP = 1;
    public final static int FT_SSHD = 2;

    List getDownloadModuleIds(MOID neMoid);

    int getDownloadFeatures(MOID neMoid);

    SoftwareEntry getNeStatusInfo(MOID neMoid);

    MOID getFileTransferService(MOID neMoid);

    int getFileTransferServiceType(MOID neMoid);

    List getSoftwareEntries(DownloadModuleId id, int swType);

    boolean startDownload(DownloadModuleId id, SoftwareEntry entry, Date resetTime, boolean switchBank);

    boolean startUpload(DownloadModuleId id, SoftwareEntry entry);

    boolean startUpload(DownloadModuleId id, SoftwareEntry entry, DownloadDataSet ds);

    DownloadDataSet initDownload(DownloadModuleId id, SoftwareEntry entry);

    boolean startDownload(DownloadDataSet dataset);

    boolean cancelDownload(DownloadModuleId id, SoftwareEntry entry);

    void addStatusListener(MOID neMoid, IStatusFeedback status);

    void removeStatusListener(IStatusFeedback status);

    ArrayList getLicensedFeatures(MOID neMoid);

    boolean restart(DownloadModuleId moduleId);

    Date getNeTime(MOID neMoid);

    boolean invoke(DownloadDataSet dataset);
}
