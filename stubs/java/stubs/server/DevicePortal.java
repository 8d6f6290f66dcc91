/*
 * Stand-in for the device portal the in-app browser opens (WebBrowserActivity.DEFAULT_URL):
 * the portal page, its device list (GET api/device/list, {data:[devices with status]}) and the
 * status upload (POST api/device/status/batch, what DeviceStatusUploader sends). Both API calls
 * need a Bearer token. Devices live in memory: a few registered ones, and every uploaded status
 * is kept on its device (a device not known yet is added).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class DevicePortal implements HttpHandler {

    /** deviceId -> device (id, code, name, online, status, lastReportAt); shared by every mount. */
    private static final Map<Long, JSONObject> DEVICES = new TreeMap<>();

    static {
        register(1, "aircon", "客厅空调", "{\"powerOn\":true,\"temperature\":24}");
        register(2, "light", "卧室灯", "{\"powerOn\":false,\"brightness\":60}");
        register(3, "curtain", "书房窗帘", "{\"open\":30}");
    }

    private static void register(long id, String code, String name, String status) {
        try {
            DEVICES.put(id, new JSONObject().put("id", id).put("code", code).put("name", name)
                    .put("online", true).put("status", new JSONObject(status))
                    .put("lastReportAt", System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/portal/?", "/");
            String method = ex.getRequestMethod();
            if ("/".equals(path) && "GET".equals(method)) {
                page(ex);
            } else if (!"/api/device/list".equals(path) && !"/api/device/status/batch".equals(path)) {
                StubServer.json(ex, 404, "{\"code\":404,\"msg\":\"not found\"}");
            } else if (StubServer.bearer(ex) == null) {
                StubServer.json(ex, 401, "{\"code\":401,\"msg\":\"未登录\"}");
            } else if (path.endsWith("/list") && "GET".equals(method)) {
                list(ex);
            } else if (path.endsWith("/batch") && "POST".equals(method)) {
                upload(ex);
            } else {
                StubServer.json(ex, 405, "{\"code\":405,\"msg\":\"method not allowed\"}");
            }
        } catch (JSONException e) {
            StubServer.json(ex, 400, "{\"code\":400,\"msg\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private static void list(HttpExchange ex) throws IOException, JSONException {
        JSONArray data = new JSONArray();
        synchronized (DEVICES) {
            for (JSONObject d : DEVICES.values()) data.put(new JSONObject(d.toString()));
        }
        StubServer.json(ex, 200, new JSONObject().put("code", 0).put("data", data).toString());
    }

    /** Keeps each device's status and answers the ids it took; an entry without id or status is not taken. */
    private static void upload(HttpExchange ex) throws IOException, JSONException {
        JSONArray devices = new JSONObject(StubServer.body(ex)).optJSONArray("devices");
        JSONArray taken = new JSONArray();
        synchronized (DEVICES) {
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject in = devices.optJSONObject(i);
                long id = in == null ? 0 : in.optLong("deviceId", in.optLong("id", 0));
                JSONObject status = in == null ? null : in.optJSONObject("status");
                if (id <= 0 || status == null) continue;
                JSONObject d = DEVICES.get(id);
                if (d == null) {
                    d = new JSONObject().put("id", id).put("code", in.optString("code", ""))
                            .put("name", in.optString("name", "")).put("online", true);
                    DEVICES.put(id, d);
                }
                d.put("status", status).put("lastReportAt", in.optLong("lastReportAt", System.currentTimeMillis()));
                taken.put(id);
            }
        }
        StubServer.json(ex, 200, new JSONObject().put("code", 0).put("success_ids", taken).toString());
    }

    /** The portal page: keeps the account it is opened with and shows the devices once signed in. */
    private static void page(HttpExchange ex) throws IOException {
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>设备门户</title></head><body>"
                + "<h3>设备门户</h3><pre id=\"out\"></pre><script>"
                + "var q=new URLSearchParams(location.search);"
                + "if(q.get('account')){localStorage.setItem('homeim_username',q.get('account'));"
                + "localStorage.setItem('homeim_nick',q.get('nickname')||'');}"
                + "var t=localStorage.getItem('homeim_token');"
                + "if(t){fetch('/portal/api/device/list',{headers:{Authorization:'Bearer '+t}}).then(function(r){return r.json()})"
                + ".then(function(j){document.getElementById('out').textContent=JSON.stringify(j.data,null,1)});}"
                + "</script></body></html>";
        StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
