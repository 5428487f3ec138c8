/*
 * Keeps the download records in memory, saves the whole list to Prefs as JSON after each change,
 * and owns a DownloadItem for each record not yet completed. Items call back into save,
 * notifyUpdated and onCompleted, while addTask and removeApp change both lists and tell the
 * DownloadListeners. Workers share a pool of three threads, and handler brings their results back
 * to the main thread.
 */
package app.downloader;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvafen.dabaoapp.app.MyApplication;

import app.util.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The app's downloads: every record (kept in Prefs as JSON) and a task for each unfinished one.
 * Its methods are called, and its listeners called, on the main thread.
 */
public class DownloadManager {

    private static final String KEY_RECORDS = "download_records";
    /**
     * Three threads, so at most three transfers run at once; a fourth task stays WAITING until a
     * thread frees, because DOWNLOADING is posted only when its worker starts.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static DownloadManager instance;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AppInfoBean> records;
    private final List<DownloadItem> items = new ArrayList<>();
    private final List<DownloadListener> listeners = new ArrayList<>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
        // Read once, at the first getInstance; saved is null when nothing has been stored yet.
        List<AppInfoBean> saved = new Gson().fromJson(Prefs.getInstance().getString(KEY_RECORDS),
                new TypeToken<List<AppInfoBean>>() {}.getType());
        records = saved == null ? new ArrayList<>() : saved;
        // Completed records stay in records but get no task.
        for (AppInfoBean record : records) {
            if (record.isCompleted()) {
                continue;
            }
            // a download that was running when the app stopped goes on when resumed
            if (record.state == DownloadItem.DOWNLOADING) {
                record.state = DownloadItem.PAUSED;
            }
            items.add(new DownloadItem(this, record));
        }
    }

    public void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /** The unfinished tasks. */
    public List<DownloadItem> getDownloadItems() {
        // Copies, so callers cannot change the manager's own lists.
        return new ArrayList<>(items);
    }

    /** Every record, finished or not. */
    public List<AppInfoBean> getAppInfoList() {
        return new ArrayList<>(records);
    }

    /** Adds a task, waiting to be started, that downloads url into the app's files as fileName. */
    public DownloadItem addTask(String url, String fileName, String packageName, String iconUrl) {
        AppInfoBean record = new AppInfoBean();
        // Example: existing ids 3 and 7 give 8, tag "download_8"; with no records the id is 1.
        for (AppInfoBean other : records) {
            record.id = Math.max(record.id, other.id);
        }
        record.id++;
        record.tag = "download_" + record.id;
        record.url = url;
        record.name = fileName;
        record.packageName = packageName;
        record.iconUrl = iconUrl;
        // The id prefix keeps two tasks with the same fileName apart, e.g. download/8_app.apk
        // under the app's files directory.
        record.filePath = new File(new File(MyApplication.getContext().getFilesDir(), "download"),
                record.id + "_" + fileName).getPath();
        record.state = DownloadItem.WAITING;
        records.add(record);
        DownloadItem item = new DownloadItem(this, record);
        items.add(item);
        // Saved before listeners hear of the new record.
        save();
        notifyListeners(listener -> listener.onDownloadAdded(record));
        return item;
    }

    /** Drops the record and its file, and stops and drops its task. */
    public void removeApp(AppInfoBean appInfo) {
        // Looked up by id, so a copy of a record with the same id works; an unknown id does
        // nothing.
        AppInfoBean removed = findRecord(appInfo.id);
        if (removed == null) {
            return;
        }
        records.remove(removed);
        for (DownloadItem item : new ArrayList<>(items)) {
            if (item.id == removed.id) {
                // stop(true) makes a running worker delete its partial file when it exits; the
                // delete below covers a task with no worker.
                item.stop(true);
                items.remove(item);
            }
        }
        new File(removed.filePath).delete();
        save();
        notifyListeners(listener -> listener.onDownloadChanged(false, removed));
    }

    private AppInfoBean findRecord(long id) {
        for (AppInfoBean record : records) {
            if (record.id == id) {
                return record;
            }
        }
        return null;
    }

    /** Calls each listener; one that a call adds or removes does not disturb the others. */
    private void notifyListeners(Consumer<DownloadListener> call) {
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            call.accept(listener);
        }
    }

    void save() {
        // The whole list is rewritten on every change.
        Prefs.getInstance().putString(KEY_RECORDS, new Gson().toJson(records));
    }

    void notifyUpdated(AppInfoBean record) {
        notifyListeners(listener -> listener.onDownloadUpdated(record));
    }

    void onCompleted(DownloadItem item) {
        // The record stays in records, now COMPLETED, so getAppInfoList still returns it.
        items.remove(item);
        save();
        notifyListeners(listener -> listener.onDownloadChanged(true, item.record));
    }
}
