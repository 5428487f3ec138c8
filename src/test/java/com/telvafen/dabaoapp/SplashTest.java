/*
 * Tests AdvertisementActivity, the launcher screen. On first launch it shows a privacy dialog;
 * after consent, or on any later launch, it requests an ad and shows it with a skip countdown. It
 * then starts DaBaoActivity with a jumpUrl extra and finishes. The stored SP_KEY_SHOW_PRIVACY
 * value decides whether the dialog appears, and awaitMain polls until the next activity has been
 * started.
 */
package com.telvafen.dabaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.common.core.utils.StartTimeUtils;
import app.util.Prefs;

public class SplashTest extends PortalTest {

    private static AdvertisementActivity launch() {
        // The launcher action and category are set as the system would set them for a launcher
        // start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(AdvertisementActivity.class, launcher).setup().get();
    }

    private static Intent awaitMain(AdvertisementActivity activity) {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the started intent, because
        // getNextStartedActivity removes it from the queue and a second call would not return it.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(DaBaoActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return next[0];
    }

    private static AdvertisementActivity launchAgreed() {
        // The value 1 is what consenting stores, so this launch shows no dialog.
        Prefs.getInstance().putString("SP_KEY_SHOW_PRIVACY", "1");
        AdvertisementActivity activity = launch();
        assertNull(ShadowDialog.getLatestDialog());
        idleUntil(() -> activity.scape_tv.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void agreeingTracksTheOpenShowsTheAdAndSkipOpensTheMainScreen() throws Exception {
        // Sleeping 20 ms after the application start makes the startDuration handed on at the end
        // at least 20.
        Thread.sleep(20);
        AdvertisementActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_positive).performClick();

        assertEquals("1", Prefs.getInstance().getString("SP_KEY_SHOW_PRIVACY"));
        // The key the app stored under openapp_pop must come back to the portal as openAppNumKey.
        String key = Prefs.getInstance().getString("openapp_pop");
        awaitRequest("/index/behaviorclick/count", p -> "APP打开".equals(p.get("behavior")));
        awaitRequest("/index/save/openappnum", p -> key.equals(p.get("openAppNumKey")));
        idleUntil(() -> activity.scape_tv.getVisibility() == View.VISIBLE);
        assertEquals("4", portal.received("/index/openapp/pop").get(0).get("apptype"));
        // The skip label counts down from 5 by one per second of looper time, with two spaces
        // between the text and the number.
        assertEquals("跳过  5", activity.scape_tv.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("跳过  4", activity.scape_tv.getText().toString());

        tap(activity.scape_tv);
        Intent main = awaitMain(activity);
        assertEquals("", main.getStringExtra("jumpUrl"));
        // the cold start (application start to splash) and the hot start are added and handed on
        assertTrue(main.getLongExtra("startDuration", 0) >= 20);
        // Handing the duration on resets the stored cold start time to 0.
        assertEquals(0, StartTimeUtils.getStartTime("cold_start"));
    }

    @Test
    public void aLaterLaunchSkipsTheDialogAndTheCountdownEndOpensTheMainScreen() {
        AdvertisementActivity activity = launchAgreed();
        // Six seconds let the five-second countdown run out, after which the main screen opens
        // without any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("", awaitMain(activity).getStringExtra("jumpUrl"));
    }

    @Test
    public void tappingTheAdOpensItsJumpUrl() throws Exception {
        AdvertisementActivity activity = launchAgreed();
        tap(activity.advertisement_iv);
        assertEquals("https://fasth5.portal.example/gamelist?id=7", awaitMain(activity).getStringExtra("jumpUrl"));
    }

    @Test
    public void aFailedAdRequestOpensTheMainScreen() {
        // Pointing the proxy at port 1 makes the ad request fail. The main screen still opens,
        // with an empty jumpUrl.
        useProxyPort(1);
        Prefs.getInstance().putString("SP_KEY_SHOW_PRIVACY", "1");
        assertEquals("", awaitMain(launch()).getStringExtra("jumpUrl"));
    }

    @Test
    public void rejectingTurnsCollectionOffAndFinishes() {
        AdvertisementActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        assertTrue(activity.isFinishing());
        // Rejecting writes auth=false to the jcollection preferences, leaves the privacy flag
        // unset, and starts no other activity.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("jcollection", 0).getBoolean("auth", true));
        assertEquals("", Prefs.getInstance().getString("SP_KEY_SHOW_PRIVACY"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
