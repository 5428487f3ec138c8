/*
 * Covers DaBaoActivity itself. It checks which page the WebView loads first and with what user
 * agent, and that a jumpUrl extra replaces that page. It checks how a package-install broadcast
 * updates both the finished download list and the update list. Finally, it checks that destroying
 * the activity leaves DownloadManager with no listeners, even when a network answer arrives after
 * the destroy.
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

import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import app.downloader.DownloadManager;

public class MainScreenTest extends PortalTest {

    @Test
    public void showsTheHomePageWithTheAppsUserAgent() {
        DaBaoActivity activity = openMain();
        // openMain passes an empty jumpUrl, and with it the first page of ServerConfig's list is
        // loaded.
        assertEquals("https://fasth5.portal.example/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith("_android_app_visitor_speed_tg2"));
    }

    @Test
    public void opensTheJumpUrl() {
        DaBaoActivity activity = Robolectric.buildActivity(DaBaoActivity.class,
                new Intent().putExtra("jumpUrl", "https://fasth5.portal.example/gamelist?id=7")).setup().get();
        assertEquals("https://fasth5.portal.example/gamelist?id=7", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void anInstalledPackageReachesBothLists() {
        // A finished Mahjong record and a second task for the same package both exist. While the
        // update list has pending items, its empty tip stays hidden.
        downloaded("Mahjong.apk", "com.example.mahjong");
        DownloadManager.getInstance().addTask(APK_URL, "Mahjong_vu.apk", "com.example.mahjong", ICON_URL);
        DaBaoActivity activity = openMain();
        View finishedRow = ((RecyclerView) activity.downloadFragment.getView()
                .findViewById(R.id.download_recycler_view_finished)).getChildAt(0);
        assertEquals("下载完成", ((TextView) finishedRow.findViewById(R.id.download_status)).getText().toString());
        View updateTip = activity.updateFragment.getView().findViewById(R.id.tipsEmpty);
        assertEquals(View.GONE, updateTip.getVisibility());

        // The install broadcast turns the finished row's status to "已完成" with button state 8. It
        // also empties the update fragment's pending items, which shows its tip.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.mahjong")));
        idleUntil(() -> updateTip.getVisibility() == View.VISIBLE);
        assertEquals("已完成", ((TextView) finishedRow.findViewById(R.id.download_status)).getText().toString());
        assertEquals(8, ((DownloadProgressButton) finishedRow.findViewById(R.id.download_btn)).getState());
        assertTrue(activity.updateFragment.pendingItems.isEmpty());
    }

    @Test
    public void aClosedMainScreenLeavesTheDownloadManagerAndALateAnswerAlone() throws Exception {
        // The socket accepts the activity's request only when the test chooses, so the answer can
        // be held back until the activity is destroyed.
        try (ServerSocket late = new ServerSocket(0)) {
            useProxyPort(late.getLocalPort());
            Robolectric.buildActivity(DaBaoActivity.class, new Intent()).setup().pause().stop().destroy();
            // the update list's version request is answered only now
            try (Socket answer = late.accept()) {
                answer.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n"
                        + "{\"response\":[{\"vsubject\":\"com.example.mahjong\",\"version_num\":3}]}").getBytes("UTF-8"));
                answer.shutdownOutput();
                // Reading to the end waits for the client to close its side, so the app has taken
                // the reply before the 300 ms of idling lets any posted callback run.
                answer.getInputStream().readAllBytes();
            }
            long answered = System.currentTimeMillis() + 300;
            idleUntil(() -> System.currentTimeMillis() > answered);
        }
        // The private listeners field is read by reflection. It must be empty after the late
        // answer, so the destroyed activity left no listener registered.
        Field listeners = DownloadManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertTrue(((List<?>) listeners.get(DownloadManager.getInstance())).isEmpty());
    }
}
