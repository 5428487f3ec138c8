/*
 * Holds the fields Gson writes into the saved download list; DownloadManager fills them in addTask
 * and DownloadItem updates state and size.
 */
package app.downloader;

/** A download record, kept across restarts. */
public class AppInfoBean {

    /**
     * Unique among records: addTask gives the largest existing id plus one.
     */
    public long id;
    public String appId;
    /** The APK's file name. */
    public String name;
    public String packageName;
    public String filePath;
    public String tag;
    public String iconUrl;
    /** Total bytes, once known. */
    public long size;
    public String url;
    /** One of DownloadItem's states. */
    public int state;

    public boolean isCompleted() {
        return state == DownloadItem.COMPLETED;
    }
}
