/*
 * Checks three utilities. HttpClient must pass answers and failures to its callback,
 * StartTimeUtils must measure from a recorded start and forget it on reset, and ClickUtil must
 * flag taps closer than 500 ms. The callback adds one entry to answers per call, so each idleUntil
 * waits for the count to grow by one and entries stay in call order.
 */
package com.telvafen.dabaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.core.utils.StartTimeUtils;
import app.util.ClickUtil;
import app.util.HttpClient;

public class UtilTest extends PortalTest {

    private final List<String> answers = new ArrayList<>();
    private final HttpClient.HttpCallback callback = collectInto(answers);

    @Test
    public void httpAnswersAndErrorsReachTheCallback() {
        Map<String, String> params = new HashMap<>();
        // A value with a space, non-ASCII text and the form separators & and = must arrive intact,
        // so HttpClient has to encode it; a null value is expected to arrive as an empty string.
        params.put("response", "中 文&=");
        params.put("type", null);
        HttpClient.post("http://count.b.portal.example/index/request/log", params, callback);
        idleUntil(() -> answers.size() == 1);
        assertEquals("ok {\"code\":1}", answers.get(0));
        Map<String, String> received = awaitRequest("/index/request/log", p -> "中 文&=".equals(p.get("response")));
        assertEquals("", received.get("type"));

        HttpClient.get("http://api.portal.example/index/none", callback);
        idleUntil(() -> answers.size() == 2);
        assertEquals("error HTTP 404", answers.get(1));

        // Port 1 is expected to have no listener, so the connection is refused and the exception's
        // class name reaches the callback.
        useProxyPort(1);
        HttpClient.get("http://api.portal.example/index/game/count?id=1", callback);
        idleUntil(() -> answers.size() == 3);
        assertTrue(answers.get(2).startsWith("error java.net.ConnectException"));
    }

    @Test
    public void startTimesCountFromTheirRecordAndResetForgetsThem() throws Exception {
        StartTimeUtils.recordStart("hot_start");
        Thread.sleep(30);
        // At least 30 ms have passed since recordStart, and a key never recorded gives 0.
        assertTrue(StartTimeUtils.getStartTime("hot_start") >= 30);
        assertEquals(0, StartTimeUtils.getStartTime("unknown"));
        StartTimeUtils.coldStartTime = 1200;
        // reset clears both the recorded starts and coldStartTime.
        StartTimeUtils.reset();
        assertEquals(0, StartTimeUtils.getStartTime("hot_start"));
        assertEquals(0, StartTimeUtils.coldStartTime);
    }

    @Test
    public void tapsWithin500msAreFast() throws Exception {
        // Waiting 500 ms first keeps a tap from an earlier test from making the first call fast;
        // the call straight after it is fast, and after another 500 ms the next is not.
        Thread.sleep(500);
        assertFalse(ClickUtil.isFastClick());
        assertTrue(ClickUtil.isFastClick());
        Thread.sleep(500);
        assertFalse(ClickUtil.isFastClick());
    }
}
