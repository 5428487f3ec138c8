/*
 * Reports one click event, with user, device and app version details, as a form POST to apiUrl
 * plus collectClickPath, and logs the outcome. The uid, OAID and IMEI are read from Prefs at call
 * time, so each event carries whatever was last saved. The clickCode fields hold the numeric click
 * types that callers pass in.
 */
package app.tracking;

import app.config.AppConstants;
import app.config.ServerConfig;

import app.util.AppInfo;
import app.util.HttpClient;
import app.util.Log2;
import app.util.Prefs;

import java.util.HashMap;
import java.util.Map;

public class AppDataTracker {

    /**
     * Not final, so these codes can be reassigned at runtime; each starts at the number in its
     * name.
     */
    public static int clickCode100 = 100;
    public static int clickCode107 = 107;
    public static int clickCode108 = 108;
    public static int clickCode110 = 110;
    public static int clickCode111 = 111;
    public static int clickCode112 = 112;
    public static int clickCode113 = 113;
    public static int clickCode114 = 114;
    public static int clickCode115 = 115;
    public static int clickCode116 = 116;
    public static int clickCode117 = 117;
    public static int clickCode118 = 118;
    public static int clickCode120 = 120;
    public static int clickCode121 = 121;
    public static int clickCode122 = 122;
    public static int clickCode123 = 123;
    public static int clickCode124 = 124;
    public static int clickCode125 = 125;
    public static int clickCode216 = 216;
    public static int clickCode217 = 217;

    /**
     * Builds a new map on every call; the fixed fields (appType 1, packageTypeId 12, channelid 0
     * and the empty sdk fields) are sent unchanged with every event.
     */
    public static void trackAppData(int clickType, String gameId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appType", "1");
        // Concatenating with "" gives the decimal text of the int, so 112 becomes "112".
        params.put("clickType", clickType + "");
        params.put("clientChannelUid", "14865260");
        params.put("uid", Prefs.getInstance().getString("SP_KEY_UID"));
        params.put("packageTypeId", "12");
        params.put("gameid", gameId);
        params.put("channelid", "0");
        params.put("deviceBrand", android.os.Build.BRAND);
        params.put("deviceModel", android.os.Build.MODEL);
        params.put("deviceOaid", Prefs.getInstance().getString("SP_KEY_OAID"));
        params.put("deviceImei", Prefs.getInstance().getString("SP_KEY_IMEI"));
        params.put("deviceVersion", AppInfo.getVersionCode() + "");
        params.put("deviceIdentifying", AppInfo.getVersionName());
        params.put("sdkFileName", "");
        params.put("sdkIdentifying", "");
        params.put("sdkVersion", "");

        // Uses apiUrl, not baseUrl, so the target does not change with setServerByType.
        String url = ServerConfig.apiUrl + AppConstants.collectClickPath;
        // Asynchronous through the callback; a failure is only logged and the event is not
        // retried.
        HttpClient.post(url, params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String resp) {
                Log2.log("APP数据埋点成功：" + clickType + "，");
            }

            @Override
            public void onError(String err) {
                Log2.log("APP数据埋点失败：" + clickType + "，" + err);
            }
        });
    }
}
