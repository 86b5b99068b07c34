/*
 * Receives download status for a module named by a DownloadModuleId, either through the typed
 * setters or through setStatus with a key such as STATUS_TEXT or STATUS_PROGRESS.
 */
package no.dravivio.bs.swdl;

public interface IDownloadStatus {
    public static final String STATUS_TEXT = "TEXT";
    public static final String STATUS_PROGRESS = "PROGRESS";

    public static final int INDETERMINATE = -2;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_LOCKED = 1;
    public static final int MODE_UNLOCKED = 2;
    public static final int MODE_TEMPORARY = 3;

    void refreshStatus(SoftwareEntry entry, DownloadModuleId moduleId);
    void setStatusText(DownloadModuleId moduleId, String text);
    void setStatusText(DownloadModuleId moduleId, String text, int progress);
    void setStatusProgress(DownloadModuleId moduleId, int progress);
    void setStatus(DownloadModuleId moduleId, Object key, Object value);
}
