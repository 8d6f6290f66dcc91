/*
 * Tests WebBrowserActivity with the Page shadow standing in for the page inside its WebView.
 * launch builds the activity from an intent, takes the WebView as the first child of the content
 * view and extracts its shadow. call invokes the "AndroidDevice" bridge's call method by
 * reflection with a JSON body. finishPage fires onPageFinished and answers the activity's queued
 * script reads from the shadow's fake localStorage. StubServer is started and configured before
 * each test so the portal and its device API answer on StubServer.BASE.
 */
package com.garrilor.nfcreadandwritedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garrilor.nfcreadandwritedemo.db.DeviceStatusRepository;
import com.garrilor.nfcreadandwritedemo.db.HimDeviceBridge;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebBrowserActivityTest.Page.class)
public class WebBrowserActivityTest {

    /** The page side of the WebView: records every script and answers the activity's reads from its localStorage. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Fake page storage that the tests fill; keys that are absent read as "".
         */
        final Map<String, String> localStorage = new HashMap<>();
        /**
         * Every evaluated script in order; tests clear it before waiting on a new "homeim:sync"
         * script so an older one can't satisfy the wait.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * Scripts that came with a callback, paired with that callback, waiting for answerReads.
         */
        private final List<Object[]> reads = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            // Calling super first keeps ShadowWebView's own bookkeeping for the script.
            super.evaluateJavascript(script, cb);
            scripts.add(script);
            if (cb != null) reads.add(new Object[]{script, cb});
        }

        @SuppressWarnings("unchecked")
        void answerReads() throws Exception {
            // Iterates over a copy so a callback that evaluates another script can't modify the
            // list mid-loop.
            for (Object[] r : new ArrayList<>(reads)) {
                String s = (String) r[0];
                // A script mentioning "homeim_token" gets the token; any other read gets
                // {"u":username,"n":nick}. JSONObject.quote wraps the answer as a quoted string
                // literal.
                String v = s.contains("homeim_token") ? get("homeim_token")
                        : new JSONObject().put("u", get("homeim_username")).put("n", get("homeim_nick")).toString();
                ((ValueCallback<String>) r[1]).onReceiveValue(JSONObject.quote(v));
            }
            reads.clear();
        }

        private String get(String key) {
            return localStorage.containsKey(key) ? localStorage.get(key) : "";
        }

        /**
         * Returns the most recent script containing the marker, or null if none does.
         */
        String last(String marker) {
            for (int i = scripts.size() - 1; i >= 0; i--) if (scripts.get(i).contains(marker)) return scripts.get(i);
            return null;
        }
    }

    @Before
    public void server() throws Exception {
        StubServer.start();
        StubServer.configureApp();
    }

    private WebBrowserActivity activity;
    private WebView web;
    private Page page;

    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        // The activity's WebView is the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = Shadow.extract(web);
    }

    private String call(String body) throws Exception {
        // Reflection with setAccessible reaches the bridge's call method even if it is not public.
        Object bridge = page.getJavascriptInterface("AndroidDevice");
        Method m = bridge.getClass().getDeclaredMethod("call", String.class);
        m.setAccessible(true);
        return (String) m.invoke(bridge, body);
    }

    private JSONObject callJson(String body) throws Exception {
        return new JSONObject(call(body));
    }

    private void finishPage() throws Exception {
        // Reports the last loaded URL as finished, then answers the reads the activity issued in
        // response.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        page.answerReads();
    }

    /**
     * Idles the main looper on each round so posted work, including background results, runs. It
     * gives up after 15 seconds, sleeping 50 ms between checks.
     */
    private static void waitUntil(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Parses the JSON text between the first "from" and the next "to" after it. For
     * "window.HomeIMNative={...};window.dispatchEvent" it yields the object.
     */
    private static JSONObject between(String script, String from, String to) throws Exception {
        int a = script.indexOf(from) + from.length();
        return new JSONObject(script.substring(a, script.indexOf(to, a)));
    }

    @Test
    public void loadsIntentUrlWithTitleElseDefaultAndPutsBridgesOnPage() throws Exception {
        String url = StubServer.BASE + "/portal/?tab=devices";
        // The URL extra is trimmed before loading, and the title extra becomes the activity title.
        launch(new Intent().putExtra(WebBrowserActivity.EXTRA_URL, "  " + url + " ")
                .putExtra(WebBrowserActivity.EXTRA_TITLE, "设备门户"));
        assertEquals(url, page.getLastLoadedUrl());
        assertEquals("设备门户", activity.getTitle().toString());
        assertTrue(page.getJavascriptInterface("HimDeviceApi") instanceof HimDeviceBridge);
        assertNotNull(page.getJavascriptInterface("AndroidDevice"));

        // Without a URL extra the activity loads BASE + "/portal".
        launch(new Intent());
        assertEquals(StubServer.BASE + "/portal", page.getLastLoadedUrl());
    }

    @Test
    public void callAnswersEveryAction() throws Exception {
        launch(new Intent());
        // On an empty store, info reports count 0.
        JSONObject info = callJson("{\"action\":\"info\"}");
        assertTrue(info.getBoolean("ok"));
        assertEquals(0, info.getInt("count"));

        // Devices may give "id" or "deviceId", and status as an object or as JSON text; the entry
        // with no id is skipped, so 2 are saved.
        JSONObject r = callJson("{\"action\":\"saveStatus\",\"devices\":[{\"id\":1,\"code\":\"aircon\",\"status\":{\"powerOn\":true}},"
                + "{\"deviceId\":2,\"status\":\"{\\\"open\\\":10}\"},{\"name\":\"no id\"}]}");
        assertEquals(2, r.getInt("saved"));
        // A single "device" object is accepted too, bringing the total to 3.
        r = callJson("{\"action\":\"saveStatus\",\"device\":{\"id\":3,\"status\":{\"on\":1}}}");
        assertEquals(1, r.getInt("saved"));
        assertEquals(3, r.getInt("total"));

        // setStatus needs both deviceId and status. The reply's pending of 3 counts all three
        // saved statuses as awaiting sync.
        r = callJson("{\"action\":\"setStatus\",\"deviceId\":1,\"status\":{\"powerOn\":false}}");
        assertTrue(r.getBoolean("ok"));
        assertEquals(3, r.getInt("pending"));
        assertFalse(callJson("{\"action\":\"setStatus\",\"deviceId\":1}").getBoolean("ok"));
        assertFalse(callJson("{\"action\":\"setStatus\",\"status\":{}}").getBoolean("ok"));

        JSONObject one = callJson("{\"action\":\"getStatus\",\"deviceId\":1}");
        assertFalse(one.getJSONObject("status").getBoolean("powerOn"));
        assertEquals("aircon", one.getString("code"));
        assertEquals(10, callJson("{\"action\":\"getStatus\",\"id\":2}").getJSONObject("status").getInt("open"));
        // An unknown device answers the bare text "null", not a JSON object.
        assertEquals("null", call("{\"action\":\"getStatus\",\"deviceId\":99}"));
        assertEquals(3, new JSONArray(call("{\"action\":\"listStatus\"}")).length());
        assertEquals(3, new JSONArray(call("{\"action\":\"pendingSync\"}")).length());

        assertTrue(callJson("{\"action\":\"addEvent\",\"deviceId\":3,\"detail\":\"opened\"}").getBoolean("ok"));
        JSONArray events = new JSONArray(call("{\"action\":\"listEvents\"}"));
        assertEquals(2, events.length());
        assertEquals(1, new JSONArray(call("{\"action\":\"listEvents\",\"limit\":1}")).length());
        // Two events exist, the setStatus on device 1 and the addEvent on device 3; their order
        // isn't assumed, so the index is chosen by deviceId.
        assertEquals("setStatus", events.getJSONObject(events.getJSONObject(0).getLong("deviceId") == 1 ? 0 : 1).getString("action"));

        assertTrue(callJson("{\"action\":\"setAuthToken\",\"token\":\"tok-9\"}").getBoolean("ok"));
        Object bridge = page.getJavascriptInterface("AndroidDevice");
        Method get = bridge.getClass().getDeclaredMethod("getAuthToken");
        get.setAccessible(true);
        assertEquals("tok-9", get.invoke(bridge));

        // The clear message mentions the 3 removed statuses; pending and events are then empty.
        assertTrue(callJson("{\"action\":\"clear\"}").getString("message").contains("3"));
        assertEquals(0, callJson("{\"action\":\"info\"}").getInt("pending"));
        assertEquals(0, new JSONArray(call("{\"action\":\"listEvents\"}")).length());

        // An unknown action and a body that isn't JSON both answer ok false.
        assertFalse(callJson("{\"action\":\"reboot\"}").getBoolean("ok"));
        assertFalse(callJson("not json").getBoolean("ok"));
    }

    @Test
    public void presetFromIntentIsStoredWithEventAndInjected() throws Exception {
        launch(new Intent().putExtra(WebBrowserActivity.EXTRA_DEVICE_ID, 42L)
                .putExtra(WebBrowserActivity.EXTRA_DEVICE_CODE, "lock")
                .putExtra(WebBrowserActivity.EXTRA_DEVICE_NAME, "门锁")
                .putExtra(WebBrowserActivity.EXTRA_DEVICE_STATUS, "{\"locked\":true}"));
        // The preset from the intent is stored with source "intent" and logged as a setStatus
        // event.
        JSONObject stored = callJson("{\"action\":\"getStatus\",\"deviceId\":42}");
        assertEquals("intent", stored.getString("source"));
        assertTrue(stored.getJSONObject("status").getBoolean("locked"));
        JSONObject event = new JSONArray(call("{\"action\":\"listEvents\"}")).getJSONObject(0);
        assertEquals(42, event.getLong("deviceId"));
        assertEquals("setStatus", event.getString("action"));

        // The first page finish injects window.HomeIMNative with the preset and one cached status;
        // a second finish omits the preset, so it is handed to the page only once.
        finishPage();
        JSONObject nat = between(page.last("window.HomeIMNative="), "window.HomeIMNative=", ";window.dispatchEvent");
        assertEquals("门锁", nat.getJSONObject("preset").getString("name"));
        assertEquals(1, nat.getJSONArray("cached").length());
        finishPage();
        assertFalse(between(page.last("window.HomeIMNative="), "window.HomeIMNative=", ";window.dispatchEvent").has("preset"));
    }

    @Test
    public void pageTokenMirrorsPortalAndSyncPendingUploadsWithIt() throws Exception {
        launch(new Intent());
        final DeviceStatusRepository repo = new DeviceStatusRepository(activity);
        // With a token in the page's storage, the page finish lets the activity fetch the portal's
        // devices, cache them with source "server" and inject them. The wait looks for the device
        // name the stub returns.
        page.localStorage.put("homeim_token", "portal-token");
        finishPage();
        waitUntil(() -> repo.count() >= 3 && page.last("window.HomeIMNative=") != null
                && page.last("window.HomeIMNative=").contains("客厅空调"));
        assertEquals("server", repo.get(1).getString("source"));

        // The local change makes device 1 pending. syncPending answers at once with async true and
        // reports later through a "homeim:sync" script, whose detail must show uploaded equal to
        // the count captured before the call.
        callJson("{\"action\":\"setStatus\",\"deviceId\":1,\"status\":{\"powerOn\":true,\"temperature\":19}}");
        final int pending = repo.pendingCount();
        assertTrue(callJson("{\"action\":\"syncPending\"}").getBoolean("async"));
        waitUntil(() -> page.last("homeim:sync") != null);
        JSONObject detail = between(page.last("homeim:sync"), "detail:", "}));");
        assertEquals(pending, detail.getInt("uploaded"));
        assertEquals(0, detail.getInt("failed"));
        assertEquals(0, detail.getInt("pending"));
        assertTrue(repo.get(1).getBoolean("synced"));

        // Reads the portal's device list directly with another bearer token to confirm the
        // uploaded temperature 19 reached the server.
        HttpURLConnection conn = (HttpURLConnection) new URL(StubServer.BASE + "/portal/api/device/list").openConnection();
        conn.setRequestProperty("Authorization", "Bearer other");
        try (InputStream in = conn.getInputStream()) {
            JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (data.getJSONObject(i).getLong("id") == 1) {
                    assertEquals(19, data.getJSONObject(i).getJSONObject("status").getInt("temperature"));
                }
            }
        }

        // a same-origin address the server doesn't answer: nothing is marked, all are reported failed
        page.scripts.clear();
        callJson("{\"action\":\"setStatus\",\"deviceId\":2,\"status\":{\"powerOn\":true}}");
        // A baseUrl on the portal's origin but with a path the server doesn't serve: the sync
        // fails with 0 uploaded and 1 failed, and device 2 stays pending.
        callJson("{\"action\":\"syncPending\",\"baseUrl\":\"" + StubServer.BASE + "/nowhere\"}");
        waitUntil(() -> page.last("homeim:sync") != null);
        detail = between(page.last("homeim:sync"), "detail:", "}));");
        assertFalse(detail.getBoolean("ok"));
        assertEquals(0, detail.getInt("uploaded"));
        assertEquals(1, detail.getInt("failed"));
        assertEquals(1, detail.getInt("pending"));

        // another origin named by the page is not used: the data still goes to the portal
        page.scripts.clear();
        // A baseUrl on another origin is ignored: the still-pending device 2 goes to the portal
        // and counts as 1 uploaded.
        callJson("{\"action\":\"syncPending\",\"baseUrl\":\"" + otherOrigin() + "\"}");
        waitUntil(() -> page.last("homeim:sync") != null);
        assertEquals(1, between(page.last("homeim:sync"), "detail:", "}));").getInt("uploaded"));
    }

    /** Started on, or moved to, another origin: both bridges refuse and the page gets no native data. */
    @Test
    public void bridgesServeOnlyTheDefaultUrlsOrigin() throws Exception {
        // Starting on another origin: AndroidDevice answers ok false, HimDeviceApi answers code
        // 403, and the page finish injects no script at all.
        launch(new Intent().putExtra(WebBrowserActivity.EXTRA_URL, otherOrigin() + "/page"));
        assertFalse(callJson("{\"action\":\"listStatus\"}").getBoolean("ok"));
        HimDeviceBridge him = (HimDeviceBridge) page.getJavascriptInterface("HimDeviceApi");
        assertEquals(403, new JSONObject(him.clearLocal()).getInt("code"));
        finishPage();
        assertTrue(page.scripts.isEmpty());

        // Starting a page on the portal's origin re-enables both bridges.
        page.getWebViewClient().onPageStarted(web, StubServer.BASE + "/portal", null);
        assertTrue(callJson("{\"action\":\"setAuthToken\",\"token\":\"tok-1\"}").getBoolean("ok"));
        assertEquals(0, new JSONObject(him.clearLocal()).getInt("code"));
        // Moving to another origin makes the token read as "" and HimDeviceApi answer 403 again.
        page.getWebViewClient().onPageStarted(web, "https://127.0.0.1/", null);
        Object bridge = page.getJavascriptInterface("AndroidDevice");
        Method get = bridge.getClass().getDeclaredMethod("getAuthToken");
        get.setAccessible(true);
        assertEquals("", get.invoke(bridge));
        assertEquals(403, new JSONObject(him.localInfo()).getInt("code"));
    }

    /**
     * Binds an ephemeral loopback port and closes it, giving an origin with a different port where
     * nothing listens once the socket is closed.
     */
    private static String otherOrigin() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    @Test
    public void accountFromIntentOrPageIsUsedByNextLoad() throws Exception {
        // Account and nickname extras are added to the default URL as query parameters, with the
        // nickname percent-encoded as UTF-8.
        launch(new Intent().putExtra(WebBrowserActivity.EXTRA_ACCOUNT, "alice")
                .putExtra(WebBrowserActivity.EXTRA_NICKNAME, "爱丽丝"));
        assertEquals(StubServer.BASE + "/portal?account=alice&nickname=%E7%88%B1%E4%B8%BD%E4%B8%9D",
                page.getLastLoadedUrl());

        // After a history update the activity reads the user from the page's storage, and the next
        // launch puts that account into the URL.
        page.localStorage.put("homeim_username", "bob");
        page.localStorage.put("homeim_nick", "Bob");
        page.getWebViewClient().doUpdateVisitedHistory(web, page.getLastLoadedUrl(), false);
        page.answerReads();
        launch(new Intent());
        assertEquals(StubServer.BASE + "/portal?account=bob&nickname=Bob", page.getLastLoadedUrl());
    }
}
