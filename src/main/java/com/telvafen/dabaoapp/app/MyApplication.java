/*
 * Stamps the cold start, exposes the application context statically and chooses the server
 * settings at launch.
 */
package com.telvafen.dabaoapp.app;

import android.app.Application;
import android.content.Context;

import app.common.core.utils.StartTimeUtils;
import app.config.ServerConfig;

public class MyApplication extends Application {

    /** Appended to the WebView's user agent; set by ServerConfig.setServerByType. */
    public static String userAgent;
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        // Recorded before super.onCreate, so timing starts as early as the app's own code runs.
        StartTimeUtils.recordStart("cold_start");
        super.onCreate();
        // Set before setServerByType, so getContext returns this from that point on.
        context = this;
        // 12 is this app's type, as the splash and the trackers send it
        ServerConfig.setServerByType(12);
    }
}
