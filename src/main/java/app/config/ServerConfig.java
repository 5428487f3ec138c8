/*
 * Chooses a per-flavor web base URL and user agent, and keeps a list of page URLs that other code
 * can test against. setServerByType writes MyApplication.userAgent and baseUrl, then calls
 * buildUrlList, which reads baseUrl, so the list is only correct after baseUrl has been set.
 * isInUrlList then checks a URL against that list. All of this state is static and unsynchronized,
 * so later calls overwrite earlier ones.
 */
package app.config;

import com.telvafen.dabaoapp.app.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class ServerConfig {

    /**
     * Stays null until setServerByType matches a known flavor; until then, concatenation in
     * buildUrlList would produce entries such as "null/index.html".
     */
    public static String baseUrl = null;
    public static String apiUrl = "http://api.portal.example";

    /**
     * Empty until the first buildUrlList call, and rebuilt from scratch on each call.
     */
    public static List<String> urlList = new ArrayList<>();

    public static void buildUrlList(int flavor) {
        // Clearing first means a flavor with no branch here, such as 2 or 7, ends with an empty
        // list rather than keeping stale entries.
        urlList.clear();
        if (flavor == 1) {
            urlList.add(baseUrl + "/index.html");
            urlList.add(baseUrl + "/gamelist.html");
            urlList.add(baseUrl + "/integral.html");
            urlList.add(baseUrl + "/user.html");
        } else if (flavor == 3 || flavor == 5 || flavor == 6 || flavor == 9 || flavor == 10 || flavor == 11 || flavor == 12 || flavor == 13 || flavor == 14) {
            urlList.add(baseUrl + "/index.html");
            urlList.add(baseUrl + "/category");
            urlList.add(baseUrl + "/mygames");
            urlList.add(baseUrl + "/integral");
            urlList.add(baseUrl + "/user.html");
        }
    }

    // Picks the user agent and web base URL for the given app type, then rebuilds the URL list
    public static void setServerByType(int flavor) {
        // Flavors 4 and 8, and any other unlisted value, change neither userAgent nor baseUrl and
        // keep whatever a previous call set.
        if (flavor == 1) {
            MyApplication.userAgent = "_android_app_v1.7_syjplus_newsyj5.0";
            baseUrl = "https://www.portal.example";
        } else if (flavor == 3) {
            MyApplication.userAgent = "_android_app_v1.7_syjplus_newsyj5.0";
            baseUrl = "https://www.portal.example";
        } else if (flavor == 2) {
            MyApplication.userAgent = "_android_app_v1.7_dabaoapp_newsyj5.0";
            baseUrl = "https://www.portal.example";
        } else if (flavor == 7) {
            MyApplication.userAgent = "_android_app_v1.7_dabaoapp_visitor_speed_tg";
            baseUrl = "https://fasth5.portal.example";
        } else if (flavor == 5) {
            MyApplication.userAgent = "_android_app_v1.7_syjplus_speedChanneluid";
            baseUrl = "https://fast.portal.example";
        } else if (flavor == 6) {
            MyApplication.userAgent = "_android_app_visitor_speed_tg";
            baseUrl = "https://fasth5.portal.example";
        } else if (flavor == 9) {
            MyApplication.userAgent = "_android_app_v1.7_syjplus_speedChanneluid1";
            baseUrl = "https://fast.portal.example";
        } else if (flavor == 10) {
            MyApplication.userAgent = "_android_app_visitor_speed_tg1";
            baseUrl = "https://fasth5.portal.example";
        } else if (flavor == 11) {
            MyApplication.userAgent = "_android_app_v1.7_syjplus_speedChanneluid2";
            baseUrl = "https://fast.portal.example";
        } else if (flavor == 12) {
            MyApplication.userAgent = "_android_app_visitor_speed_tg2";
            baseUrl = "https://fasth5.portal.example";
        } else if (flavor == 13) {
            MyApplication.userAgent = "_android_app_v1.7_syjplus_speedChanneluid3";
            baseUrl = "https://fast.portal.example";
        } else if (flavor == 14) {
            MyApplication.userAgent = "_android_app_visitor_speed_tg3";
            baseUrl = "https://fasth5.portal.example";
        }
        // Runs after the branch, so the list is always built from the baseUrl just chosen.
        buildUrlList(flavor);
    }

    public static boolean isInUrlList(String url) {
        boolean inList = false;
        for (int i = 0; i < urlList.size(); i++) {
            if (url.contains(urlList.get(i))) {
                inList = true;
                break;
            }
        }
        return inList;
    }
}
