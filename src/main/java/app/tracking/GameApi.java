/*
 * Wraps three game endpoints on ServerConfig.apiUrl: a fire-and-forget counting GET and two list
 * POSTs that pass the caller's callback straight to HttpClient.
 */
package app.tracking;

import app.config.AppConstants;
import app.config.ServerConfig;

import app.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class GameApi {

    public static void countGame(String id, String s, int versionCode) {
        // The query is built by plain concatenation, with nojump fixed at 1 and sourceType fixed
        // at 14.
        String url = ServerConfig.apiUrl + "/index/game/count?nojump=1&id=" + id
                + "&s=" + s + "&sourceType=14&versionCode=" + versionCode;
        // Both callbacks are empty, so the response and any error are discarded.
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String resp) {}

            @Override
            public void onError(String err) {}
        });
    }

    public static void fetchGameListModel(HttpClient.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // n of 999999 requests one large result set; the two list calls differ only in their
        // filter field.
        params.put("n", "999999");
        params.put("game_model", "2");
        HttpClient.post(ServerConfig.apiUrl + AppConstants.gameListPath, params, callback);
    }

    public static void fetchHandTourGames(HttpClient.HttpCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("n", "999999");
        params.put("is_hand_tour_down", "1");
        HttpClient.post(ServerConfig.apiUrl + AppConstants.gameListPath, params, callback);
    }
}
