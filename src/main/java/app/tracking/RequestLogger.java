/*
 * Uploads a diagnostic record. The caller's map is extended with package, version, user agent,
 * server URL and device build fields, converted to text with toString, and posted with the
 * response text to a fixed logging endpoint. logRequest is the shorthand that uses the link
 * "oaidLog".
 */
package app.tracking;

import android.text.TextUtils;

import app.config.ServerConfig;

import com.telvafen.dabaoapp.app.MyApplication;

import app.util.AppInfo;
import app.util.HttpClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RequestLogger {

    public static void logRequest(Map<String, String> data, String resp) {
        logRequestWithLink(data, resp, "oaidLog");
    }

    public static void logRequestWithLink(Map<String, String> data, String resp, String requestlink) {
        // Changes the caller's map in place, so it holds all these extra keys after return; a map
        // that rejects put, such as an unmodifiable one, throws here.
        data.put("packageName", MyApplication.getContext().getPackageName());
        data.put("packageAppType", "12");
        data.put("packageGameId", "0");
        data.put("packageS", "0");
        data.put("packageClientChannelUid", "14865260");
        data.put("media_type", "0");
        data.put("media_app_id", "");
        data.put("media_app_params", "");
        data.put("isBaiDuLoopRegister", "true");
        data.put("versionCode", AppInfo.getVersionCode() + "");
        data.put("versionName", AppInfo.getVersionName());
        data.put("mUserAgent", MyApplication.userAgent);
        // Can be null if setServerByType has not yet matched a flavor; HashMap accepts the null
        // value.
        data.put("WEB_BASEURL", ServerConfig.baseUrl);
        data.put("base_url", ServerConfig.apiUrl);
        data.put("BRAND", android.os.Build.BRAND);
        data.put("MANUFACTURER", android.os.Build.MANUFACTURER);
        data.put("MODEL", android.os.Build.MODEL);
        data.put("RELEASE", "Android" + android.os.Build.VERSION.RELEASE);
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        data.put("SDK_INT", sdkInt + "");
        // From API 21, SUPPORTED_ABIS replaces CPU_ABI and CPU_ABI2, so each record holds only one
        // of the two key sets.
        if (sdkInt >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            data.put("SUPPORTED_ABIS", Arrays.toString(android.os.Build.SUPPORTED_ABIS));
        } else {
            data.put("CPU_ABI", android.os.Build.CPU_ABI);
            data.put("CPU_ABI2", android.os.Build.CPU_ABI2);
        }

        Map<String, String> params = new HashMap<String, String>();
        // A null or empty link falls back to "oaidLog", the same value logRequest passes.
        if (TextUtils.isEmpty(requestlink)) {
            params.put("requestlink", "oaidLog");
        } else {
            params.put("requestlink", requestlink);
        }
        // Sent as the map's toString text, such as "{SDK_INT=33, ...}", not as JSON; key order
        // follows HashMap.
        params.put("parameter", data.toString());
        params.put("ip", "0.0.0");
        params.put("type", "1");
        params.put("response", resp);

        // Both callbacks are empty, so a failed upload is silent.
        HttpClient.post("http://count.b.portal.example/index/request/log", params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String resp) {}

            @Override
            public void onError(String err) {}
        });
    }
}
