/*
 * Shared setup and helpers for the Robolectric tests. Before every test, one PortalServer is made
 * the HTTP proxy target; it is created on first use and kept in a static field. Also before every
 * test, the DownloadManager singleton is reset and FileProvider's cache is cleared. The helpers
 * add finished downloads, install packages, open the main activity, space taps past ClickUtil's
 * interval, and poll the main looper until a condition holds or the portal has seen a matching
 * request.
 */
package com.telvafen.dabaoapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.downloader.AppInfoBean;
import app.downloader.DownloadItem;
import app.downloader.DownloadManager;
import app.util.HttpClient;
import portal.PortalServer;

/**
 * Base of the tests: the portal stand-in runs in-process and the app's HTTP reaches it through
 * http.proxyHost/http.proxyPort, as in the start. Each test starts with a new download manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    /**
     * Static, so the server is created once and reused by every later test in the same JVM.
     */
    protected static PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        if (portal == null) {
            portal = new PortalServer(Path.of("stubs/server/data"), 0);
        }
        // Set again before every test, because some tests point the proxy at other ports and do
        // not restore it.
        useProxyPort(portal.port());
        restartDownloadManager();
        // FileProvider keeps the files folder of the first test that used it; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The next DownloadManager.getInstance() makes a new manager, as after the app's restart. */
    public static void restartDownloadManager() throws ReflectiveOperationException {
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Only the cached instance is dropped. What the manager stored stays, so the next instance
        // reads it back, as recordsComeBackAfterARestart relies on.
        instance.set(null, null);
    }

    /** A callback that adds "ok <answer>" or "error <message>" to answers. */
    public static HttpClient.HttpCallback collectInto(List<String> answers) {
        return new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                answers.add("ok " + result);
            }

            @Override
            public void onError(String msg) {
                answers.add("error " + msg);
            }
        };
    }

    public static void useProxyPort(int port) {
        // Tests pass a silent socket's port or port 1 here to make requests hang or fail instead
        // of reaching the portal.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static final String APK_URL = "http://api.portal.example/files/game.apk";
    /**
     * Protocol-relative, with no scheme, in the form the app is given icon URLs.
     */
    public static final String ICON_URL = "//api.portal.example/files/icon.png";

    /** A task of the download manager, downloaded to the end. */
    public static AppInfoBean downloaded(String fileName, String packageName) {
        DownloadItem item = DownloadManager.getInstance().addTask(APK_URL, fileName, packageName, ICON_URL);
        item.start();
        // A finished task leaves getDownloadItems, so an empty list means every running task has
        // ended. The record is then found by id; get() throws if the download did not leave one.
        idleUntil(() -> DownloadManager.getInstance().getDownloadItems().isEmpty());
        return DownloadManager.getInstance().getAppInfoList().stream().filter(r -> r.id == item.id).findFirst().get();
    }

    /** Installs a user app with a launcher activity. */
    public static void installApp(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        // The launcher ResolveInfo gives the package an activity to open, which the finished
        // list's open button needs to start its intent.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".MainActivity";
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName), launcher);
    }

    public static DaBaoActivity openMain() {
        // An empty jumpUrl makes the activity load its default first page.
        DaBaoActivity activity = Robolectric.buildActivity(DaBaoActivity.class, new Intent().putExtra("jumpUrl", ""))
                .setup().get();
        // The extra idle runs work posted during setup, so the lists and tips are filled before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A tap that ClickUtil lets through: the last one went through at least 500 ms before. */
    public static void tap(View view) throws InterruptedException {
        // The sleep comes before the click, so any two taps are always at least 500 ms apart.
        Thread.sleep(500);
        view.performClick();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each round runs the queued main-looper tasks, checks
        // the condition, and then sleeps 10 ms so background threads such as downloads can
        // progress. The timeout fails only right after a check that did not hold.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the portal received a request on path whose parameters pass the check. */
    public static Map<String, String> awaitRequest(String path, Predicate<Map<String, String>> check) {
        // A one-element array carries the match out of the lambda. The first matching request, in
        // the order received(path) lists them, is returned.
        Map<String, String>[] found = new Map[1];
        idleUntil(() -> {
            for (Map<String, String> params : portal.received(path)) {
                if (check.test(params)) {
                    found[0] = params;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
