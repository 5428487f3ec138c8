/*
 * Runs one download for a record: start bumps the run counter and queues download on
 * DownloadManager's shared pool, and the worker streams the HTTP body into the record's file and
 * posts state and progress back through the manager's main-thread handler. Every post and every
 * write checks the run number it was given, so a pause, restart or cancel cuts off an older worker
 * without a lock around the whole transfer. State changes are saved through the manager and passed
 * to both this task's listeners and the manager's.
 */
package app.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One unfinished download. It downloads over HTTP on a background thread and reports on the main
 * thread; a paused task goes on from the bytes already in its file.
 */
public class DownloadItem {

    /**
     * These ints are stored in AppInfoBean.state and saved as JSON, so their values must not
     * change.
     */
    public static final int WAITING = 0, DOWNLOADING = 1, COMPLETED = 2, FAILED = 3, PAUSED = 4;

    public long id;
    public String tag;
    public String fileName;
    public String packageName;
    public String path;
    public String iconUrl;

    final AppInfoBean record;
    private final DownloadManager manager;
    private final List<DownloadListener2> listeners = new ArrayList<>();
    /**
     * Bytes already in the file when the task was built, then the latest reported progress;
     * addListener replays it.
     */
    private long downloaded;
    /** Each start, pause or cancel begins a new run; a worker of an older run stops and is not heard. */
    private volatile int run;
    /**
     * Set by stop(true) and never cleared, so the worker deletes the file when it exits.
     */
    private volatile boolean discarded;

    DownloadItem(DownloadManager manager, AppInfoBean record) {
        this.manager = manager;
        this.record = record;
        id = record.id;
        tag = record.tag;
        fileName = record.name;
        packageName = record.packageName;
        path = record.filePath;
        iconUrl = record.iconUrl;
        // A paused download's partial file length, so a new listener sees its progress at once.
        downloaded = new File(path).length();
    }

    /** Also tells the new listener the current state at once, and the progress once there is any. */
    public void addListener(DownloadListener2 listener) {
        // A listener added twice is kept once but still gets the current state again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        listener.onStateChanged(tag, record.state);
        if (downloaded > 0) {
            listener.onProgressChanged(record, tag, downloaded, record.size);
        }
    }

    public void start() {
        // Stopping first makes any running worker see run change and quit before the new one is
        // queued.
        stop(false);
        // Read after the increment, so this worker matches run until the next start, pause or
        // cancel.
        final int current = run;
        setState(WAITING);
        DownloadManager.executor.execute(() -> download(current));
    }

    public void pause() {
        stop(false);
        // The file is kept, so resume continues from its length with a Range request.
        setState(PAUSED);
    }

    public void resume() {
        start();
    }

    /** Stops the task and drops it, its record and its file. */
    public void cancel() {
        manager.removeApp(record);
    }

    /** Stops the running worker; the worker of a discarded task deletes what it wrote. */
    synchronized void stop(boolean discard) {
        // The OR means a later stop(false) cannot undo a discard. Synchronized with open and
        // write, so once stop returns no older worker writes again.
        discarded |= discard;
        run++;
    }

    private void setState(int state) {
        record.state = state;
        // Saved before listeners hear, so what they see is already stored.
        manager.save();
        // Iterates a copy, so a listener that adds another during the call does not break the
        // loop.
        for (DownloadListener2 listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(tag, state);
        }
        manager.notifyUpdated(record);
    }

    private void setProgress(long done, long total) {
        downloaded = done;
        // total is 0 when the server sent no length.
        record.size = total;
        for (DownloadListener2 listener : new ArrayList<>(listeners)) {
            listener.onProgressChanged(record, tag, done, total);
        }
    }

    /** Runs on the main thread, unless a newer run has begun since. */
    private void post(int current, Runnable action) {
        manager.handler.post(() -> {
            // A post from an older run is dropped, for example progress from run 3 arriving after
            // a pause made run 4.
            if (current == run) {
                action.run();
            }
        });
    }

    /** The file to write to, or null once a newer run has begun: an older worker touches the file no more. */
    private synchronized OutputStream open(int current, File file, boolean append) throws IOException {
        return current == run ? new FileOutputStream(file, append) : null;
    }

    /**
     * The same run check as open, under the same lock, so stop cannot slip between the check and
     * the write.
     */
    private synchronized boolean write(int current, OutputStream out, byte[] buffer, int length) throws IOException {
        if (out == null || current != run) {
            return false;
        }
        out.write(buffer, 0, length);
        return true;
    }

    private void download(int current) {
        // Posted, so if the task is paused before it runs, DOWNLOADING is never shown.
        post(current, () -> setState(DOWNLOADING));
        File file = new File(path);
        // The resume offset: what an earlier run left in the file.
        long done = file.length();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(record.url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (done > 0) {
                // With 1000 bytes on disk this asks for "bytes=1000-".
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            // Any other status goes to the catch below and ends as FAILED.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // 206 means the server honoured the Range, so bytes are appended; 200 means a full
            // body, so counting restarts at 0 and the file is overwritten.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                done = 0;
            }
            long length = connection.getContentLengthLong();
            // Example: 1000 bytes on disk plus a Content-Length of 4000 gives a total of 5000; an
            // unknown length gives 0.
            final long total = length < 0 ? 0 : done + length;
            // Creates the download directory from addTask on the first download.
            file.getParentFile().mkdirs();
            // If open returned null because run moved on, try-with-resources skips closing it and
            // the first write returns false.
            try (InputStream in = connection.getInputStream(); OutputStream out = open(current, file, append)) {
                byte[] buffer = new byte[8192];
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (!write(current, out, buffer, n)) {
                        // A stale run ends quietly, posting nothing more.
                        return;
                    }
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is posted at most about five times a second.
                    if (now - lastReport >= 200) {
                        lastReport = now;
                        final long progress = done;
                        post(current, () -> setProgress(progress, total));
                    }
                }
            }
            final long size = done;
            post(current, () -> {
                // Reporting size as both done and total fixes a total that was 0 for an unknown
                // length.
                setProgress(size, size);
                setState(COMPLETED);
                // Drops this task from the manager's unfinished list; the record stays.
                manager.onCompleted(this);
            });
        } catch (IOException e) {
            // A failure is shown only if this run is still current.
            post(current, () -> setState(FAILED));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs after the streams are closed, on every path, so a removed task leaves no
            // partial file.
            if (discarded) {
                file.delete();
            }
        }
    }
}
