/*
 * Drives the update screen of DaBaoActivity under Robolectric. A test installs fake apps or seeds
 * the DownloadManager singleton with tasks, opens the main activity, and reads the rows of the
 * pending and finished RecyclerViews in updateFragment and its empty-list tip. Taps go through
 * tap, and dialogs are confirmed by clicking dialog_positive on the latest dialog; after that the
 * DownloadManager task list is checked. installApp, openMain, downloaded, awaitRequest and
 * idleUntil come from PortalTest.
 */
package com.telvafen.dabaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import app.downloader.AppInfoBean;
import app.downloader.DownloadManager;

public class UpdateListTest extends PortalTest {

    /**
     * Both view helpers read updateFragment's view, so they only work once the fragment's view
     * exists; before that getView() is null and findViewById throws.
     */
    static RecyclerView list(DaBaoActivity activity, int id) {
        return activity.updateFragment.getView().findViewById(id);
    }

    static TextView tip(DaBaoActivity activity) {
        return activity.updateFragment.getView().findViewById(R.id.tipsEmpty);
    }

    /**
     * Names of all tasks held by the DownloadManager singleton, pending and completed alike, in
     * its list order; an empty list means no update task is left.
     */
    static List<String> updateTasks() {
        return DownloadManager.getInstance().getAppInfoList().stream().map(r -> r.name).collect(Collectors.toList());
    }

    @Test
    public void onlyOlderInstalledAppsGetAnUpdateAndNeverTwice() {
        // Two installed apps with versions 2 and 5. The test expects only the mahjong one to be
        // older than its entry in versions.tsv, so exactly one row, Mahjong.apk, appears.
        installApp("com.example.mahjong", 2);
        installApp("com.example.racing", 5);
        DaBaoActivity activity = openMain();
        idleUntil(() -> list(activity, R.id.download_recycler_view).getChildCount() == 1);
        View row = list(activity, R.id.download_recycler_view).getChildAt(0);
        assertEquals("Mahjong.apk", ((TextView) row.findViewById(R.id.download_name)).getText().toString());
        assertEquals("待更新", ((TextView) row.findViewById(R.id.download_status)).getText().toString());
        assertEquals(View.GONE, tip(activity).getVisibility());

        // A second opening must neither duplicate the pending row nor add a second download task
        // for the same app.
        DaBaoActivity again = openMain();
        assertEquals(1, again.updateFragment.pendingItems.size());
        // The predicate ignores the request it is given and checks that the version endpoint has
        // been asked at least twice, once per opening.
        awaitRequest("/index/mobilegame/vsersion", p -> portal.received("/index/mobilegame/vsersion").size() >= 2);
        // After the second answer arrives, 300 ms of idling give the app time to act on it, so a
        // duplicate task would already exist when updateTasks is read.
        long answered = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > answered);
        // The task list holds one entry, Mahjong_vu.apk, though the row shows Mahjong.apk.
        assertEquals(List.of("Mahjong_vu.apk"), updateTasks());
    }

    @Test
    public void aFinishedUpdateInstallsAndLeavesOnceTheAppIsReplaced() throws Exception {
        AppInfoBean update = downloaded("Mahjong_vu.apk", "com.example.mahjong");
        DaBaoActivity activity = openMain();
        View row = list(activity, R.id.download_recycler_view_finished).getChildAt(0);
        // A finished row shows the game name without the _vu.apk ending of its task.
        assertEquals("Mahjong", ((TextView) row.findViewById(R.id.download_name)).getText().toString());

        tap(row.findViewById(R.id.download_btn));
        // The install button is expected to start a package-installer intent whose URI ends with
        // the task id, an underscore and the file name.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith(update.id + "_Mahjong_vu.apk"));

        // Reporting that the package was replaced is what removes the finished update: the list
        // empties, the tip appears and the task is gone from DownloadManager.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.mahjong")));
        idleUntil(() -> tip(activity).getVisibility() == View.VISIBLE);
        assertEquals("没有可更新的游戏~", tip(activity).getText().toString());
        assertTrue(updateTasks().isEmpty());
    }

    @Test
    public void finishedUpdatesAreDeletedOneAfterAnother() throws Exception {
        downloaded("Mahjong_vu.apk", "com.example.mahjong");
        downloaded("Racing_vu.apk", "com.example.racing");
        DaBaoActivity activity = openMain();
        // Held before the first deletion, so the second delete goes through this row's own view
        // whatever index it has afterwards.
        View second = list(activity, R.id.download_recycler_view_finished).getChildAt(1);
        tap(list(activity, R.id.download_recycler_view_finished).getChildAt(0).findViewById(R.id.download_close));
        // Each deletion is confirmed through the dialog's dialog_positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        tap(second.findViewById(R.id.download_close));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(updateTasks().isEmpty());
    }

    @Test
    public void anUpdateTaskStartsAndIsDeletedAfterConfirming() throws Exception {
        DownloadManager.getInstance().addTask(APK_URL, "Mahjong_vu.apk", "com.example.mahjong", ICON_URL);
        DaBaoActivity activity = openMain();
        View row = list(activity, R.id.download_recycler_view).getChildAt(0);
        tap(row.findViewById(R.id.download_btn));
        idleUntil(() -> DownloadManager.getInstance().getAppInfoList().get(0).isCompleted());
        // The same row view is expected to update in place to the finished status.
        assertEquals("下载完成", ((TextView) row.findViewById(R.id.download_status)).getText().toString());

        tap(row.findViewById(R.id.download_close));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(updateTasks().isEmpty());
        // Deleting the last task shows the empty tip.
        assertEquals(View.VISIBLE, tip(activity).getVisibility());
    }
}
