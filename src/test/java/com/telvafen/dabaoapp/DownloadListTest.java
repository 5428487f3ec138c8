/*
 * Drives the download screen of DaBaoActivity end to end. Tasks or finished records are put into
 * the DownloadManager singleton before the activity opens. Then rows of the running list and the
 * finished list are read and tapped to check status texts, button states, the empty tip, the
 * install and open intents, deletion and the displayed speed. How far a download gets is
 * controlled by pointing the proxy at a socket that never answers, or back at the portal.
 */
package com.telvafen.dabaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;

import app.downloader.AppInfoBean;
import app.downloader.DownloadItem;
import app.downloader.DownloadListener2;
import app.downloader.DownloadManager;

public class DownloadListTest extends PortalTest {

    /**
     * Returns the laid-out child at that position, so it is null if the list has fewer rows or has
     * not been laid out.
     */
    static View row(DaBaoActivity activity, int list, int position) {
        return ((RecyclerView) activity.downloadFragment.getView().findViewById(list)).getChildAt(position);
    }

    static String status(View row) {
        return ((TextView) row.findViewById(R.id.download_status)).getText().toString();
    }

    static DownloadProgressButton button(View row) {
        return row.findViewById(R.id.download_btn);
    }

    @Test
    public void aTaskStartsPausesAndResumes() throws Exception {
        DownloadManager.getInstance().addTask(APK_URL, "Racing_vu.apk", "com.example.racing", ICON_URL);
        DownloadManager.getInstance().addTask(APK_URL, "Mahjong.apk", "com.example.mahjong", ICON_URL);
        // The socket listens but is never accepted, so the download hangs without failing. The row
        // then stays running long enough to be paused.
        try (ServerSocket silent = new ServerSocket(0)) {
            useProxyPort(silent.getLocalPort());
            DaBaoActivity activity = openMain();
            RecyclerView tasks = activity.downloadFragment.getView().findViewById(R.id.download_recycler_view);
            // Two tasks were added but the list holds one row, the Mahjong task, and the rest of
            // the test relies on that.
            assertEquals(1, tasks.getAdapter().getItemCount());
            View row = row(activity, R.id.download_recycler_view, 0);
            assertEquals("Mahjong", ((TextView) row.findViewById(R.id.download_name)).getText().toString());
            assertEquals("下载", status(row));

            // tap sleeps 500 ms first, so consecutive taps on the same button are not swallowed as
            // repeats.
            tap(button(row));
            idleUntil(() -> status(row).equals("下载中"));
            tap(button(row));
            // The paused text and button state 4 are already set when the tap returns, with no
            // idling needed.
            assertEquals("已暂停", status(row));
            assertEquals(4, button(row).getState());

            // Pointing the proxy back at the portal lets the resumed download finish. Button state
            // 1 is set as soon as the resume tap returns.
            useProxyPort(portal.port());
            tap(button(row));
            assertEquals(1, button(row).getState());
            idleUntil(() -> status(row).equals("下载完成"));
            // On completion the status text also changes colour, to this exact ARGB value.
            assertEquals(0xFF2DC076, ((TextView) row.findViewById(R.id.download_status)).getCurrentTextColor());
        }
    }

    @Test
    public void deletingATaskThroughThePopupCancelsItAndPostsTheEvent() throws Exception {
        DownloadManager.getInstance().addTask(APK_URL, "Mahjong.apk", "com.example.mahjong", ICON_URL);
        DaBaoActivity activity = openMain();
        // The empty tip stays hidden while any task exists, and shows once the list is emptied.
        View tip = activity.downloadFragment.getView().findViewById(R.id.tipsEmpty);
        assertEquals(View.GONE, tip.getVisibility());

        tap(row(activity, R.id.download_recycler_view, 0).findViewById(R.id.download_close));
        // In this list the close view opens a popup window rather than a dialog, and clicking the
        // popup's content view confirms the delete.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        assertTrue(DownloadManager.getInstance().getAppInfoList().isEmpty());
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The first EventBus log line names the deleted package, which shows the delete event was
        // posted.
        assertEquals("event_tag_delete_dl_task: com.example.mahjong", ShadowLog.getLogsForTag("EventBus").get(0).msg);
    }

    @Test
    public void finishedAppsInstallOrOpenAndAreDeletedAfterConfirming() throws Exception {
        // Racing is installed at version 5 and Mahjong is not. That splits the finished rows into
        // "下载完成" for Mahjong at row 0 and "已完成" for Racing at row 1.
        AppInfoBean game = downloaded("Mahjong.apk", "com.example.mahjong");
        downloaded("Racing.apk", "com.example.racing");
        installApp("com.example.racing", 5);
        DaBaoActivity activity = openMain();
        View downloadedRow = row(activity, R.id.download_recycler_view_finished, 0);
        View installedRow = row(activity, R.id.download_recycler_view_finished, 1);
        assertEquals("下载完成", status(downloadedRow));
        assertEquals("已完成", status(installedRow));

        // For a downloaded app that is not installed, the button starts an ACTION_VIEW intent on a
        // FileProvider content URI named after the file. For an installed app it starts an intent
        // for that package, which works because installApp registered a launcher activity.
        tap(button(downloadedRow));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.telvafen.dabaoapp.fileprovider/download/" + new File(game.filePath).getName(),
                install.getData().toString());
        tap(button(installedRow));
        assertEquals("com.example.racing", shadowOf(activity).getNextStartedActivity().getPackage());

        // Each delete needs the dialog's confirmation. Deleting the uninstalled record also
        // removes its file from disk, and after the second delete both records are gone.
        tap(downloadedRow.findViewById(R.id.download_close));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(1, DownloadManager.getInstance().getAppInfoList().size());
        assertFalse(new File(game.filePath).exists());
        tap(installedRow.findViewById(R.id.download_close));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(DownloadManager.getInstance().getAppInfoList().isEmpty());
    }

    @Test
    public void theSpeedIsTheBytesSinceTheLastReadingPerSecond() throws Exception {
        DownloadItem item = DownloadManager.getInstance().addTask(APK_URL, "Mahjong.apk", "com.example.mahjong", ICON_URL);
        DaBaoActivity activity = openMain();
        RecyclerView tasks = activity.downloadFragment.getView().findViewById(R.id.download_recycler_view);
        View row = tasks.getChildAt(0);
        // The sleep makes at least 600 ms pass between creating the row and the progress report,
        // which caps the speed the row can show.
        Thread.sleep(600);
        ((DownloadListener2) tasks.getChildViewHolder(row)).onProgressChanged(null, item.tag, 100 * 1024, 200 * 1024);
        // 100 KB in the 600 ms or more since the row was made
        float speed = Float.parseFloat(status(row).replace("KB/S", ""));
        // 100 × 1024 bytes over at least 600 ms is at most about 166.7 KB/S. The 200 KB total
        // plays no part, so the speed comes from the downloaded delta and the elapsed time only.
        assertTrue(speed > 0 && speed <= 100 * 1000 / 600f);
    }

    @Test
    public void aRemovedTaskLeavesTheListAndTheTipShows() {
        DownloadItem item = DownloadManager.getInstance().addTask(APK_URL, "Mahjong.apk", "com.example.mahjong", ICON_URL);
        DaBaoActivity activity = openMain();
        // Calls the fragment's removal handler directly with the task's tag, without going through
        // the manager, and checks that the list and the tip follow.
        activity.downloadFragment.onDownloadRemoved(item.tag);
        RecyclerView tasks = activity.downloadFragment.getView().findViewById(R.id.download_recycler_view);
        assertEquals(0, tasks.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.downloadFragment.getView().findViewById(R.id.tipsEmpty).getVisibility());
    }
}
