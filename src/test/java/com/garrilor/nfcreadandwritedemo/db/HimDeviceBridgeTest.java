/*
 * Drives HimDeviceBridge, the object behind window.HimDeviceApi, with a Robolectric WebView
 * against StubServer. syncDeviceHistory runs in the background and reports each step by evaluating
 * a callback script on the WebView. The sync helper runs the main looper one task at a time and
 * decodes every newly evaluated script into an event. Local queries such as localInfo,
 * deviceListLocal and deviceHistoryLocal then read what the sync stored in the HimDeviceDB
 * singleton, which is dropped before each test so that each test starts with an empty store.
 */
package com.garrilor.nfcreadandwritedemo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubs.server.StubServer;

/** window.HimDeviceApi as the page calls it, syncing from the device service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HimDeviceBridgeTest {

    /**
     * Every event script begins with this prefix; its single argument is a JSON string literal
     * that holds the event object, so it is decoded twice.
     */
    private static final String CALLBACK = "window.__himDeviceSynced && window.__himDeviceSynced(";
    /** a JWT whose payload is {"sub":"7"} */
    private static final String TOKEN = "h." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString("{\"sub\":\"7\"}".getBytes(StandardCharsets.UTF_8)) + ".s";

    /** the stand-in's step between points */
    private static final long SLOT = 30L * 60 * 1000;

    private Application app;
    private WebView web;
    private HimDeviceBridge bridge;

    /** Drops the singleton, which would outlive a test's application and its files. */
    public static void resetHimDeviceDb() throws Exception {
        // sInstance is private and static, so reflection is used; the open instance is closed
        // first, so the next getInstance opens a fresh file for the current application.
        Field f = HimDeviceDB.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        if (f.get(null) != null) ((HimDeviceDB) f.get(null)).close();
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetHimDeviceDb();
        StubServer.start();
        StubServer.configureApp();
        app = RuntimeEnvironment.getApplication();
        web = new WebView(app);
        bridge = new HimDeviceBridge(app, web);
    }

    /** Starts a sync and collects the page callback's events up to "done" or "error". */
    private List<JSONObject> sync(String token, String range) throws Exception {
        ShadowWebView sw = shadowOf(web);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The last script seen before the sync starts is remembered, so an older callback is not
        // counted again.
        String seen = sw.getLastEvaluatedJavascript();
        bridge.syncDeviceHistory(token, range);
        List<JSONObject> events = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            // While the worker thread has posted nothing yet, the looper is idle and the loop
            // waits 5 ms.
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Tasks run one at a time because running them all would leave only the last evaluated
            // script visible.
            main.runOneTask();
            String js = sw.getLastEvaluatedJavascript();
            // The reference comparison is enough here: the same String object means no new
            // evaluation happened.
            if (js == null || js == seen) continue;
            seen = js;
            assertTrue(js, js.startsWith(CALLBACK) && js.endsWith(");"));
            // Cutting the prefix and the closing ");" leaves the quoted argument; nextValue
            // unquotes it to the event JSON text.
            String arg = (String) new JSONTokener(js.substring(CALLBACK.length(), js.length() - 2)).nextValue();
            JSONObject ev = new JSONObject(arg);
            events.add(ev);
            // Any phase other than "progress", meaning "done" or "error", ends the collection.
            if (!"progress".equals(ev.getString("phase"))) return events;
        }
        throw new AssertionError("no done/error event, got " + events);
    }

    private static JSONObject last(List<JSONObject> events) {
        return events.get(events.size() - 1);
    }

    private List<String> historyUrls(int from) {
        List<String> urls = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HimDeviceBridge");
        // Only log lines from index from onward are read, so the second sync counts just its own
        // history requests.
        for (ShadowLog.LogItem l : logs.subList(from, logs.size())) {
            if (l.msg.startsWith("GET ") && l.msg.contains("/history?")) urls.add(l.msg);
        }
        return urls;
    }

    @Test
    public void syncStoresDevicesAndPointsThenAnswersLocallyAndIncrementally() throws Exception {
        // Before any sync, hello answers code 0 with nine codes, a .db path and zero points.
        JSONObject hello = new JSONObject(bridge.hello());
        assertEquals(0, hello.getInt("code"));
        assertEquals(9, hello.getJSONArray("codes").length());
        assertTrue(hello.getString("db_path").endsWith(".db"));
        assertEquals(0, hello.getJSONObject("stats").getInt("points"));

        // a point older than the 30-day retention is pruned by the sync
        HimDeviceDB db = HimDeviceDB.getInstance(app);
        // Forty days back is past the 30-day retention, so the sync should prune this point;
        // savePoints reports one row stored.
        long old = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        assertEquals(1, db.savePoints(101, 7, "water_meter", "flow",
                new JSONArray().put(new JSONObject().put("t", old).put("v", 1))));

        // The 30-minute slot index at start is used later to tell whether the server produced a
        // newer point during the test.
        long slot = System.currentTimeMillis() / SLOT;
        List<JSONObject> ev = sync(TOKEN, "7d");
        JSONObject done = last(ev);
        assertEquals(done.toString(), "done", done.getString("phase"));
        assertTrue(ev.size() > 4);
        assertEquals(4, done.getInt("devices"));
        assertEquals(6, done.getInt("metrics"));
        assertEquals(1, done.getInt("pruned"));
        int points = done.getInt("points");
        // Seven days at 48 points a day is 336 per metric, or 337 when both ends of the range fall
        // on a slot, times six metrics: 2016 to 2022.
        assertTrue("7 days of 30-minute points for 6 metrics: " + points, points >= 6 * 336 && points <= 6 * 337);
        // The event before "done" is the last progress event, with all four devices done.
        assertEquals(4, ev.get(ev.size() - 2).getInt("done"));
        // only the metric with local data asks from its newest point
        List<String> urls = historyUrls(0);
        assertEquals(6, urls.size());
        int withAfter = 0;
        // The after value is the stored point's ts minus five minutes, and only one metric has
        // such a point.
        for (String u : urls) if (u.contains("&after=" + (old - 5 * 60 * 1000))) withAfter++;
        assertEquals(1, withAfter);

        JSONObject info = new JSONObject(bridge.localInfo()).getJSONObject("data");
        assertEquals(4, info.getInt("devices"));
        assertEquals(6, info.getInt("metrics"));
        assertEquals(points, info.getInt("points"));
        assertEquals(done.getLong("last_sync"), info.getLong("last_sync"));

        JSONArray list = new JSONObject(bridge.deviceListLocal(TOKEN)).getJSONArray("data");
        assertEquals(4, list.length());
        assertEquals(2, list.getJSONObject(2).getJSONArray("metrics").length());
        assertEquals(0, new JSONObject(bridge.deviceListLocal("")).getJSONArray("data").length());

        JSONObject day = new JSONObject(bridge.deviceHistoryLocal("103", "state", "24h", null)).getJSONObject("data");
        JSONArray pts = day.getJSONArray("points");
        // A day of 30-minute points is 48, give or take one at the range edges.
        assertTrue(pts.length() >= 47 && pts.length() <= 49);
        // State values come back as text, while power values are numbers.
        assertTrue(pts.getJSONObject(0).getString("v").startsWith("已"));
        assertEquals(2, day.getJSONArray("metrics").length());
        // An empty metric key still yields a metric: power for device 102.
        JSONObject week = new JSONObject(bridge.deviceHistoryLocal("102", "", "7d", null)).getJSONObject("data");
        assertEquals("power", week.getString("metric"));
        assertTrue(week.getJSONArray("points").length() >= 335);
        assertTrue(week.getJSONArray("points").getJSONObject(0).get("v") instanceof Number);
        // A device id of 0 or a non-numeric one is refused with code 400.
        assertEquals(400, new JSONObject(bridge.deviceHistoryLocal("0", "flow", "7d", null)).getInt("code"));
        assertEquals(400, new JSONObject(bridge.deviceHistoryLocal("x", "flow", "7d", null)).getInt("code"));

        // lose the newest 3 hours of one metric: the second sync asks with after= and adds only those back
        long newest = db.maxTs(104, "temp");
        // Removing ts greater than newest minus three hours deletes six points: newest, then back
        // in 30-minute steps to newest minus 2.5 h.
        int lost = db.getWritableDatabase().delete("t_device_data", "device_id=104 AND ts>?",
                new String[]{String.valueOf(newest - 3 * 3600 * 1000)});
        assertEquals(6, lost);
        int before = points - lost;
        int logFrom = ShadowLog.getLogsForTag("HimDeviceBridge").size();
        JSONObject done2 = last(sync(TOKEN, "7d"));
        assertEquals("done", done2.getString("phase"));
        urls = historyUrls(logFrom);
        assertEquals(6, urls.size());
        // Every metric now has local points, so each request asks only for points after its newest
        // one.
        for (String u : urls) assertTrue(u, u.contains("&after="));
        int added = done2.getInt("points");
        // one more point per metric only if a 30-minute slot of the stand-in began meanwhile
        if (System.currentTimeMillis() / SLOT == slot) assertEquals(lost, added);
        else assertTrue("added " + added, added >= lost && added <= lost + 6);
        assertEquals(before + added, done2.getJSONObject("stats").getInt("points"));

        JSONObject cleared = new JSONObject(bridge.clearLocal());
        assertEquals(0, cleared.getInt("code"));
        assertEquals(0, cleared.getJSONObject("stats").getInt("points"));
        assertEquals(0, cleared.getJSONObject("stats").getInt("devices"));
        assertEquals(0, new JSONObject(bridge.deviceListLocal(TOKEN)).getJSONArray("data").length());
        // with nothing stored, the page's metric definitions stand in
        JSONObject hinted = new JSONObject(bridge.deviceHistoryLocal("101", "", "24h",
                "[{\"key\":\"flow\",\"label\":\"流量\"}]")).getJSONObject("data");
        assertEquals("flow", hinted.getString("metric"));
        assertEquals("流量", hinted.getJSONArray("metrics").getJSONObject(0).getString("label"));
        assertEquals(0, hinted.getJSONArray("points").length());
    }

    @Test
    public void syncErrorsReachThePage() throws Exception {
        // An empty token ends the sync with an error event, code 401.
        JSONObject noToken = last(sync("", "7d"));
        assertEquals("error", noToken.getString("phase"));
        assertEquals(401, noToken.getInt("code"));

        int port;
        // Binding port 0 gets a free port; once the socket closes nothing listens there, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HimDeviceBridge.API_BASE = "http://127.0.0.1:" + port + "/svc/api";
        JSONObject down = last(sync(TOKEN, "7d"));
        assertEquals("error", down.getString("phase"));
        // A refused connection reaches the page as code 500 with the network message.
        assertEquals(500, down.getInt("code"));
        assertEquals("无法连接服务器，请检查网络", down.getString("msg"));
        // A sync that failed stores no devices.
        assertEquals(0, new JSONObject(bridge.localInfo()).getJSONObject("data").getInt("devices"));
    }
}
