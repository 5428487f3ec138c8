/*
 * DownloadManager calls these on the main thread for each record it adds, updates, finishes or
 * removes.
 */
package app.downloader;

/** Hears about records: a task added, a state changed, a task completed or removed. */
public interface DownloadListener {

    void onDownloadAdded(AppInfoBean appInfo);

    void onDownloadUpdated(AppInfoBean appInfo);

    /**
     * complete is true when the download finished and false when the record was removed.
     */
    void onDownloadChanged(boolean complete, AppInfoBean appInfo);
}
