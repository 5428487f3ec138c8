/*
 * Sends named user actions (app open, update dialog choices, download clicks) as form POSTs to a
 * fixed counting endpoint, and logs success or failure. Each helper builds the same identifier
 * from the app name, package name and version, then passes it to trackBehavior with an action
 * label, a purpose and a page label. MyApplication must supply a context before any helper runs.
 */
package app.tracking;

import android.content.Context;

import com.telvafen.dabaoapp.app.MyApplication;
import com.umeng.umzid.R;

import app.util.AppInfo;
import app.util.HttpClient;
import app.util.Log2;

import java.util.HashMap;
import java.util.Map;

public class BehaviorTracker {

    /**
     * Although the parameter is named packageName, the helpers pass the composite identifier in
     * it; device is always "APP".
     */
    public static void trackBehavior(String packageName, String behavior, String purpose, String inpage) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("behaviorname", packageName);
        params.put("behavior", behavior);
        params.put("purpose", purpose);
        params.put("inpage", inpage);
        params.put("device", "APP");
        // Posts to a hardcoded host rather than a ServerConfig value, so flavor selection does not
        // redirect these events.
        HttpClient.post("http://count.b.portal.example/index/behaviorclick/count", params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String resp) {
                Log2.log("行为埋点成功：" + packageName + "，" + resp);
            }

            @Override
            public void onError(String err) {
                Log2.log("行为埋点失败：" + packageName + "，" + err);
            }
        });
    }

    /**
     * showPrompt chooses between the two behavior labels; purpose joins type and name with a
     * hyphen, so type "RPG" and name "Demo" give "RPG-Demo".
     */
    public static void trackDownloadClick(String gameType, String gameName, String url, String pagePath, boolean showPrompt) {
        Context ctx = MyApplication.getContext();
        // Identifier: app name, package, version name, version code and fixed channel data
        String packageName = ctx.getString(R.string.app_name)
                + "-" + ctx.getPackageName()
                + "-vstr" + AppInfo.getVersionName()
                + "-v" + AppInfo.getVersionCode()
                + "-t12-id0-s0-mt0-14865260";
        String behavior = showPrompt ? "提示下载" : "确认下载";
        String purpose = gameType + "-" + gameName;
        trackBehavior(packageName, behavior, purpose, "手游下载");
    }

    public static void trackCloseUpdateDialog() {
        Context ctx = MyApplication.getContext();
        // Same identifier layout as in trackDownloadClick; a change to its format must be repeated
        // in all four methods to keep events consistent.
        String packageName = ctx.getString(R.string.app_name)
                + "-" + ctx.getPackageName()
                + "-vstr" + AppInfo.getVersionName()
                + "-v" + AppInfo.getVersionCode()
                + "-t12-id0-s0-mt0-14865260";
        // The three fixed-label helpers differ only in the behavior, purpose and page labels
        // passed here.
        trackBehavior(packageName, "点击-关闭更新APP弹窗", "关闭更新APP弹窗", "APP-更新弹窗");
    }

    public static void trackUpdateClick() {
        Context ctx = MyApplication.getContext();
        String packageName = ctx.getString(R.string.app_name)
                + "-" + ctx.getPackageName()
                + "-vstr" + AppInfo.getVersionName()
                + "-v" + AppInfo.getVersionCode()
                + "-t12-id0-s0-mt0-14865260";
        trackBehavior(packageName, "点击-更新APP", "更新APP", "APP-更新弹窗");
    }

    public static void trackAppOpen() {
        Context ctx = MyApplication.getContext();
        String packageName = ctx.getString(R.string.app_name)
                + "-" + ctx.getPackageName()
                + "-vstr" + AppInfo.getVersionName()
                + "-v" + AppInfo.getVersionCode()
                + "-t12-id0-s0-mt0-14865260";
        trackBehavior(packageName, "APP打开", "统计APP打开数", "APP-开屏页");
    }
}
