/*
 * Carries download parameters between AuSWDownload and the destinations as a map from string keys
 * to values, using the constants here as keys. initDownload and cancelDownload fill SOFTWARE and
 * MODULE, startUpload fills SOFTWARE, and startDownload and invoke need MODULE to find the
 * destination.
 */
package no.dravivio.bs.swdl;

import java.util.HashMap;

/**
 * Values are not type-checked; readers cast them, so a wrong type under MODULE fails with a
 * ClassCastException.
 */
public class DownloadDataSet extends HashMap<String, Object> {
    private static final long serialVersionUID = 8879135212114985130L;

    /**
     * Software                     SoftwareEntry
     */
    public static final String SOFTWARE = "SoftwareEntry";

    /**
     * Module ID                    DownloadModuleId
     */
    public static final String MODULE = "DownloadModuleId";

    public static final String COMMAND_ID = "Command";

    public static final String RESTART = "Restart";

    public static final String SWITCH_BANK = "AutoSwitchBank";

    public static final String SW_INFO = "SoftwareInfo";

    public static final String ACTIVATION_TIME = "ActivationTime";

    public static final String DOWNLOAD_TIME = "DownloadTime";

    public static final String DOWNLOAD_SIZE = "DownloadSize";

    public static final String SLOT_RESULT = "SlotResult";

    public static final String AU_RESULT = "AuResult";

    /**
     * Automatic nr commit
     */
    public static final String AUTO_NR_COMMIT = "AutomaticNrCommit";

    /**
     * Nr commit time
     */
    public static final String NR_COMMIT_TIME = "NrCommitTime";

    public static final String FILENAME = "Filename";
}
