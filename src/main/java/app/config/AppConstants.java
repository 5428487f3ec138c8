/*
 * Shared static state and fixed endpoints: an IWXAPI handle, four flags, a counter, request paths
 * that the trackers append to ServerConfig.apiUrl, and content provider URIs that each end in an
 * sdkupdate path.
 */
package app.config;

import android.net.Uri;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class AppConstants {

    /**
     * Starts as null and nothing here assigns it, so any reader must check for null before use.
     */
    public static IWXAPI wxApi;

    public static boolean firstFlag;
    public static boolean secondFlag;
    public static boolean thirdFlag = false;
    public static boolean fourthFlag = false;

    public static int pendingCount = 0;

    /**
     * collectClickPath and gameListPath are joined straight onto ServerConfig.apiUrl, so each must
     * begin with a slash.
     */
    public static String collectClickPath = "/collect/mobilegames/click";
    public static String pipSwitchPath = "/index/pip/switch";
    public static String gameListPath = "/index/game/list";

    public static final Uri dabaoPlusUpdateUri = Uri.parse("content://com.telvafen.dabaoappplus.app.provider/sdkupdate");
    public static final Uri soyoujsUpdateUri = Uri.parse("content://com.telvafen.soyoujs.app.provider/sdkupdate");
    public static final Uri welfareUpdateUri = Uri.parse("content://com.telvafen.welfare.app.provider/sdkupdate");
    public static final Uri soyouboxUpdateUri = Uri.parse("content://com.telvafen.soyoubox.app.provider/sdkupdate");
    public static final Uri welfareVersionUpdateUri = Uri.parse("content://com.telvafen.welfareversion.app.provider/sdkupdate");
}
