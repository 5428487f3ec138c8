/*
 * DownloadItem calls it for its own task, passing the task's tag so one listener can tell rows
 * apart.
 */
package app.downloader;

/** Hears one task's state and progress, on the main thread. */
public interface DownloadListener2 {

    void onStateChanged(String tag, int state);

    /**
     * total is 0 while the size is unknown.
     */
    void onProgressChanged(AppInfoBean appInfo, String tag, long downloaded, long total);
}
