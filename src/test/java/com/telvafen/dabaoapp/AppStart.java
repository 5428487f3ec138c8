/*
 * Starts the local portal server, routes the app's HTTP through it as a proxy, then launches
 * whichever activity the manifest marks as launcher and prints the visible text of its window and
 * of any dialog still on top. It asserts nothing, so it passes whatever the screens show; the
 * console output is what matters. Passing port 0 and reading portal.port() back lets the server
 * take whatever port it is given.
 */
package com.telvafen.dabaoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Path;
import java.time.Duration;

import portal.PortalServer;

/**
 * The README's start, no test: runs the portal stand-in, points the app's HTTP at it, launches the
 * manifest's launcher activity as the launcher would, lets it run, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends Android log output to the console, so the app's own log lines appear alongside the
        // printed screens.
        ShadowLog.stream = System.out;
        PortalServer portal = new PortalServer(Path.of("stubs/server/data"), 0);
        PortalTest.useProxyPort(portal.port());
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the run follows the manifest rather
        // than a fixed class; it is null if no launcher activity is declared.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Advances the main looper by one second of virtual time, so work and timers posted within
        // that second run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        // Only the most recent dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== " + dialog.getClass().getSimpleName());
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Walks the view tree depth first and prints each visible TextView with non-empty text as
     * [ClassName] text. A view that is not VISIBLE returns before its children are visited, so it
     * hides its whole subtree. Button and EditText subclass TextView, so they print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
