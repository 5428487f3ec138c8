/*
 * Hosts a WebView that opens a jump URL or the first server URL, plus two fragments for downloads
 * and updates. The fragments are added on a fresh start and looked up again after recreation, and
 * a package receiver, registered in onCreate and unregistered in onDestroy, forwards install
 * events to both. The start time passed in the intent is only logged.
 */
package com.telvafen.dabaoapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvafen.dabaoapp.app.MyApplication;
import com.telvafen.dabaoapp.base.BaseActivity;

import app.config.ServerConfig;
import app.download.ui.DownloadFragment;
import app.download.ui.DownloadFragment2;
import app.util.Log2;

/** The main screen: the portal's web pages above, the download list and the update list below. */
public class DaBaoActivity extends BaseActivity {

    public WebView webView;
    public DownloadFragment downloadFragment;
    public DownloadFragment2 updateFragment;
    public long startDuration;

    /** Tells both lists when an app is installed or replaced. */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data is a package: URI, so the scheme-specific part is the bare package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            downloadFragment.findAndUpdateItem(packageName);
            updateFragment.onPackageChanged(packageName);
        }
    };

    /** jumpUrl: the page to open, or empty for the home page; startDuration: the measured start time. */
    public static void startActivityWithJump(Context context, String jumpUrl, long startDuration) {
        Intent intent = new Intent(context, DaBaoActivity.class);
        intent.putExtra("jumpUrl", jumpUrl);
        intent.putExtra("startDuration", startDuration);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dabao);
        startDuration = getIntent().getLongExtra("startDuration", 0);
        Log2.log("启动耗时:" + startDuration);

        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Appends to the stock user agent rather than replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + MyApplication.userAgent);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        String jumpUrl = getIntent().getStringExtra("jumpUrl");
        webView.loadUrl(TextUtils.isEmpty(jumpUrl) ? ServerConfig.urlList.get(0) : jumpUrl);

        // After recreation the FragmentManager restores both fragments itself; adding them again
        // would stack duplicates.
        if (savedInstanceState == null) {
            downloadFragment = new DownloadFragment();
            updateFragment = new DownloadFragment2();
            // commitNow attaches both fragments synchronously, before the receiver below can call
            // into them.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.download_container, downloadFragment)
                    .add(R.id.update_container, updateFragment)
                    .commitNow();
        } else {
            downloadFragment = (DownloadFragment) getSupportFragmentManager().findFragmentById(R.id.download_container);
            updateFragment = (DownloadFragment2) getSupportFragmentManager().findFragmentById(R.id.update_container);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so without this scheme the filter matches
        // nothing.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs the registration in onCreate, and runs before the WebView is destroyed.
        unregisterReceiver(packageReceiver);
        webView.destroy();
        super.onDestroy();
    }
}
