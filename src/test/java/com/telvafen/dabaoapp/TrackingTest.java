package com.telvafen.dabaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ServerConfig;
import app.tracking.AppDataTracker;
import app.tracking.BehaviorTracker;
import app.tracking.GameApi;
import app.tracking.RequestLogger;
import app.util.HttpClient;

public class TrackingTest extends PortalTest {

    /**
     * Expected behaviorname of the download, update-dialog and app-open behaviors; it has to
     * equal, character for character, the string BehaviorTracker sends for this app.
     */
    private static final String APP = "大宝游戏-com.telvafen.dabaoapp-vstr1.0-v1-t12-id0-s0-mt0-14865260";

    @Test
    public void appDataReachesTheCollector() {
        AppDataTracker.trackAppData(AppDataTracker.clickCode117, "9");
        Map<String, String> p = awaitRequest("/collect/mobilegames/click", r -> "117".equals(r.get("clickType")));
        assertEquals("9", p.get("gameid"));
        assertEquals("12", p.get("packageTypeId"));
        assertEquals("1", p.get("deviceVersion"));
        assertEquals("1.0", p.get("deviceIdentifying"));
    }

    @Test
    public void behaviorsReachTheCounter() {
        // The agreement behavior carries its own name, page and purpose, while the four calls
        // after it are expected to report under APP with the action in behavior; the download
        // click also joins its category and game name into purpose, giving 手游-Mahjong.
        BehaviorTracker.trackBehavior("点击同意协议", "点击", "同意协议统计", "用户协议弹窗");
        BehaviorTracker.trackDownloadClick("手游", "Mahjong", APK_URL, "/game", true);
        BehaviorTracker.trackCloseUpdateDialog();
        BehaviorTracker.trackUpdateClick();
        BehaviorTracker.trackAppOpen();
        awaitRequest("/index/behaviorclick/count", p -> "点击同意协议".equals(p.get("behaviorname"))
                && "用户协议弹窗".equals(p.get("inpage")) && "APP".equals(p.get("device")));
        awaitRequest("/index/behaviorclick/count", p -> APP.equals(p.get("behaviorname"))
                && "提示下载".equals(p.get("behavior")) && "手游-Mahjong".equals(p.get("purpose")));
        // Each of the three remaining behaviors must arrive as a separate request; the loop waits
        // for them one by one, keyed on the behavior value.
        for (String behavior : new String[] {"点击-关闭更新APP弹窗", "点击-更新APP", "APP打开"}) {
            awaitRequest("/index/behaviorclick/count", p -> APP.equals(p.get("behaviorname")) && behavior.equals(p.get("behavior")));
        }
    }

    @Test
    public void requestsAreLogged() {
        Map<String, String> data = new HashMap<>();
        data.put("oaid", "abc");
        RequestLogger.logRequestWithLink(data, "{\"code\":1}", "");
        // The empty link argument is expected to come back as oaidLog. The parameter field holds
        // the given data plus app-wide values such as packageAppType and WEB_BASEURL, so it is
        // checked with contains rather than an exact match.
        Map<String, String> p = awaitRequest("/index/request/log", r -> r.get("parameter").contains("oaid=abc"));
        assertEquals("oaidLog", p.get("requestlink"));
        assertEquals("{\"code\":1}", p.get("response"));
        assertTrue(p.get("parameter").contains("packageAppType=12"));
        assertTrue(p.get("parameter").contains("WEB_BASEURL=" + ServerConfig.baseUrl));
    }

    @Test
    public void gameCallsReachTheApi() {
        // countGame's third argument is expected back as versionCode, while sourceType 14 is not
        // among the arguments, so GameApi adds it itself.
        GameApi.countGame("7", "3", 2);
        Map<String, String> p = awaitRequest("/index/game/count", r -> "7".equals(r.get("id")));
        assertEquals("3", p.get("s"));
        assertEquals("14", p.get("sourceType"));
        assertEquals("2", p.get("versionCode"));

        List<String> answers = new ArrayList<>();
        HttpClient.HttpCallback collect = collectInto(answers);
        GameApi.fetchGameListModel(collect);
        // Waiting for the first answer before the second fetch keeps answers in call order, so
        // index 0 belongs to fetchGameListModel and index 1 to fetchHandTourGames.
        idleUntil(() -> answers.size() == 1);
        GameApi.fetchHandTourGames(collect);
        idleUntil(() -> answers.size() == 2);
        // the ids of the games listed
        assertEquals("78", answers.get(0).replaceAll("\"id\":(\\d+)|.", "$1"));
        assertEquals("79", answers.get(1).replaceAll("\"id\":(\\d+)|.", "$1"));
    }
}
