/*
 * Status callbacks for a download: entry refresh, text and progress.
 */
package no.dravivio.bs.swdl;

public interface DownloadStatus {
    void refreshStatus(SoftwareEntry entry);
    void setStatusText(String text);
    void setStatusProgress(int progress);
}
