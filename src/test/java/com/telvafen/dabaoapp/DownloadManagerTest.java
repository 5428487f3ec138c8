/*
 * Exercises the DownloadManager singleton and its DownloadItem tasks against the portal: a full
 * download, pause and resume, cancel, a failure, and records reloaded after a restart. Every
 * manager and item listener writes a line into the shared events list, so the tests assert on the
 * order of callbacks as well as their content. The base class resets the manager before each test,
 * so listeners added here do not carry over.
 */
package com.telvafen.dabaoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.downloader.AppInfoBean;
import app.downloader.DownloadItem;
import app.downloader.DownloadListener;
import app.downloader.DownloadListener2;
import app.downloader.DownloadManager;

public class DownloadManagerTest extends PortalTest {

    /**
     * The file the portal serves for APK_URL; it is read back to compare against what the download
     * wrote.
     */
    private static final Path APK = Path.of("stubs/server/data/files/game.apk");
    private final List<String> events = new ArrayList<>();

    /**
     * onDownloadChanged logs complete=true as "completed" and false as "removed", so the two
     * outcomes are told apart by that prefix.
     */
    private DownloadManager manager() {
        DownloadManager manager = DownloadManager.getInstance();
        manager.addListener(new DownloadListener() {
            @Override
            public void onDownloadAdded(AppInfoBean appInfo) {
                events.add("added " + appInfo.name);
            }

            @Override
            public void onDownloadUpdated(AppInfoBean appInfo) {
            }

            @Override
            public void onDownloadChanged(boolean complete, AppInfoBean appInfo) {
                events.add((complete ? "completed " : "removed ") + appInfo.name);
            }
        });
        return manager;
    }

    /**
     * Attaches an item listener that records each state number and each downloaded/total pair.
     */
    private DownloadItem watched(DownloadItem item) {
        item.addListener(new DownloadListener2() {
            @Override
            public void onStateChanged(String tag, int state) {
                events.add("state " + state);
            }

            @Override
            public void onProgressChanged(AppInfoBean appInfo, String tag, long downloaded, long total) {
                events.add("progress " + downloaded + "/" + total);
            }
        });
        return item;
    }

    @Test
    public void aTaskDownloadsIntoTheAppsFilesAndCompletes() throws Exception {
        DownloadManager manager = manager();
        DownloadItem item = watched(manager.addTask(APK_URL, "Mahjong.apk", "com.example.mahjong", ICON_URL));
        item.start();
        idleUntil(() -> events.contains("completed Mahjong.apk"));
        long size = Files.size(APK);
        // The first four events fix the order: the manager's add, two state 0 reports, then state
        // 1. Progress and state 2 are checked only for presence, since their position among the
        // other events is not fixed.
        assertEquals(List.of("added Mahjong.apk", "state 0", "state 0", "state 1"), events.subList(0, 4));
        assertTrue(events.containsAll(List.of("progress " + size + "/" + size, "state 2")));
        assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(Path.of(item.path)));
        // A completed task leaves getDownloadItems, but its record stays in getAppInfoList with
        // the served file's real size.
        assertTrue(manager.getDownloadItems().isEmpty());
        AppInfoBean record = manager.getAppInfoList().get(0);
        assertTrue(record.isCompleted());
        assertEquals(size, record.size);
    }

    @Test
    public void aPausedTaskResumesWhereItStopped() throws Exception {
        DownloadItem item = manager().addTask(APK_URL, "Mahjong.apk", "com.example.mahjong", ICON_URL);
        item.start();
        // Pausing right after start, before any bytes arrive, records state 4 on the record.
        item.pause();
        assertEquals(4, DownloadManager.getInstance().getAppInfoList().get(0).state);
        // what the first run got: here zeros, so that a download from the start would show
        Files.createDirectories(Path.of(item.path).getParent());
        Files.write(Path.of(item.path), new byte[100000]);
        item.resume();
        idleUntil(() -> events.contains("completed Mahjong.apk"));
        byte[] apk = Files.readAllBytes(APK);
        byte[] file = Files.readAllBytes(Path.of(item.path));
        assertEquals(apk.length, file.length);
        // The prefix must still be zeros, and the rest must equal the APK from the same offset. So
        // only the bytes after the existing 100000 were fetched and appended, with nothing
        // rewritten.
        assertArrayEquals(new byte[100000], Arrays.copyOf(file, 100000));
        assertArrayEquals(Arrays.copyOfRange(apk, 100000, apk.length), Arrays.copyOfRange(file, 100000, file.length));
    }

    @Test
    public void aCancelledTaskIsGoneWithItsFile() {
        DownloadManager manager = manager();
        DownloadItem item = manager.addTask(APK_URL, "Mahjong.apk", "com.example.mahjong", ICON_URL);
        item.start();
        item.cancel();
        // Cancel drops both the task and its record at once and reports "removed". The file is
        // checked only after 300 ms of idling, because its deletion is not finished when cancel
        // returns.
        assertTrue(manager.getDownloadItems().isEmpty());
        assertTrue(manager.getAppInfoList().isEmpty());
        assertTrue(events.contains("removed Mahjong.apk"));
        long later = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > later);
        assertFalse(new File(item.path).exists());
    }

    @Test
    public void aFailedDownloadReportsState3() {
        // A path the portal does not serve makes the download fail. The item reports state 3, and
        // the record takes the same state.
        DownloadItem item = watched(manager().addTask("http://api.portal.example/files/missing.apk", "Missing.apk", "x", ICON_URL));
        item.start();
        idleUntil(() -> events.contains("state 3"));
        assertEquals(3, DownloadManager.getInstance().getAppInfoList().get(0).state);
    }

    @Test
    public void recordsComeBackAfterARestart() throws Exception {
        downloaded("Racing.apk", "com.example.racing");
        DownloadItem item = DownloadManager.getInstance().addTask(APK_URL, "Mahjong.apk", "com.example.mahjong", ICON_URL);
        // Clearing the singleton makes the next getInstance build a manager from what was stored.
        // The finished record comes back first, and the unfinished task reappears with the same
        // tag, file name and path.
        restartDownloadManager();

        DownloadManager restarted = DownloadManager.getInstance();
        assertEquals(2, restarted.getAppInfoList().size());
        assertTrue(restarted.getAppInfoList().get(0).isCompleted());
        DownloadItem again = restarted.getDownloadItems().get(0);
        assertEquals(item.tag, again.tag);
        assertEquals("Mahjong.apk", again.fileName);
        assertEquals(item.path, again.path);
    }
}
