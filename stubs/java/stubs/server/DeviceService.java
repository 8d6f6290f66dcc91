/*
 * Stand-in for the device monitoring service that HimDeviceBridge syncs from (HimDeviceBridge.API_BASE,
 * mounted here at /svc/api/): GET /device/list and GET /device/{id}/history?metric=&range=&max=&after=.
 * It serves its own small set of home devices whose readings are generated from the clock: one
 * point every 30 minutes per metric, so the series grows as time passes.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DeviceService implements HttpHandler {

    static final long STEP_MS = 30L * 60 * 1000;
    private static final long HOUR_MS = 3600L * 1000;

    /** id, code, name, kind, room */
    private static final Object[][] DEVICES = {
            {101L, "water_meter", "厨房水表", "meter", "厨房"},
            {102L, "electricity_meter", "客厅电表", "meter", "客厅"},
            {103L, "lock", "入户门锁", "security", "玄关"},
            {104L, "fridge", "厨房冰箱", "appliance", "厨房"},
    };
    /** device id, key, label, unit, type, decimals, base, amplitude */
    private static final Object[][] METRICS = {
            {101L, "flow", "瞬时流量", "L/min", "num", 1, 3.0, 2.5},
            {102L, "power", "实时功率", "W", "num", 0, 420.0, 300.0},
            {102L, "voltage", "电压", "V", "num", 1, 220.0, 4.0},
            {103L, "locked", "上锁", "", "bool", 0, 0.0, 0.0},
            {103L, "state", "门锁状态", "", "text", 0, 0.0, 0.0},
            {104L, "temp", "冷藏温度", "℃", "num", 1, 4.0, 1.2},
    };

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (StubServer.bearer(ex) == null) {
                StubServer.json(ex, 401, reply(401, "未登录或登录已过期", null));
                return;
            }
            String path = ex.getRequestURI().getPath();
            String[] seg = path.substring(path.indexOf("/device") + 1).split("/");
            if (seg.length == 2 && seg[1].equals("list")) {
                JSONArray list = new JSONArray();
                for (Object[] d : DEVICES) list.put(device(d));
                StubServer.json(ex, 200, reply(0, "ok", list));
            } else if (seg.length == 3 && seg[2].equals("history")) {
                history(ex, seg[1], query(ex.getRequestURI().getRawQuery()));
            } else {
                StubServer.json(ex, 404, reply(404, "接口不存在: " + path, null));
            }
        } catch (JSONException e) {
            StubServer.json(ex, 500, "{\"code\":500,\"msg\":\"" + e.getMessage() + "\"}");
        }
    }

    private static void history(HttpExchange ex, String id, Map<String, String> q) throws IOException, JSONException {
        Object[] dev = null;
        for (Object[] d : DEVICES) if (String.valueOf(d[0]).equals(id)) dev = d;
        if (dev == null) {
            StubServer.json(ex, 404, reply(404, "设备不存在: " + id, null));
            return;
        }
        JSONArray defs = metrics((Long) dev[0]);
        String metric = q.containsKey("metric") ? q.get("metric") : "";
        if (metric.isEmpty()) metric = defs.getJSONObject(0).getString("key");
        Object[] m = null;
        for (Object[] row : METRICS) if (row[0].equals(dev[0]) && row[1].equals(metric)) m = row;
        if (m == null) {
            StubServer.json(ex, 400, reply(400, "未知指标: " + metric, null));
            return;
        }
        String range = q.containsKey("range") ? q.get("range") : "24h";
        long rangeMs;
        if (range.endsWith("d")) rangeMs = Long.parseLong(range.substring(0, range.length() - 1)) * 24 * HOUR_MS;
        else if (range.endsWith("h")) rangeMs = Long.parseLong(range.substring(0, range.length() - 1)) * HOUR_MS;
        else {
            StubServer.json(ex, 400, reply(400, "range 无效: " + range, null));
            return;
        }
        int max = q.containsKey("max") ? Integer.parseInt(q.get("max")) : 1000;
        long after = q.containsKey("after") ? Long.parseLong(q.get("after")) : 0;
        long now = System.currentTimeMillis();
        long from = Math.max(now - rangeMs, after + 1);
        long last = now - now % STEP_MS;
        // the newest max points at or after from
        long first = Math.max(from + (STEP_MS - from % STEP_MS) % STEP_MS, last - (long) (max - 1) * STEP_MS);
        JSONArray points = new JSONArray();
        for (long t = first; t <= last && max > 0; t += STEP_MS) {
            points.put(new JSONObject().put("t", t).put("v", value(m, t)));
        }
        JSONObject data = new JSONObject();
        data.put("device_id", dev[0]);
        data.put("metric", metric);
        data.put("range", range);
        data.put("metrics", defs);
        data.put("points", points);
        StubServer.json(ex, 200, reply(0, "ok", data));
    }

    /** A reading of metric m at time t: a daily wave for numbers, a lock that opens now and then. */
    private static Object value(Object[] m, long t) {
        long slot = t / STEP_MS;
        boolean locked = (slot + (Long) m[0]) % 7 != 0;
        if ("bool".equals(m[4])) return locked;
        if ("text".equals(m[4])) return locked ? "已上锁" : "已开锁";
        double v = (Double) m[6] + (Double) m[7] * Math.sin(2 * Math.PI * (t % (24 * HOUR_MS)) / (24 * HOUR_MS) + slot % 3 * 0.1);
        double f = Math.pow(10, (Integer) m[5]);
        return Math.round(v * f) / f;
    }

    private static JSONObject device(Object[] d) throws JSONException {
        return new JSONObject().put("id", d[0]).put("code", d[1]).put("name", d[2]).put("kind", d[3])
                .put("room", d[4]).put("online", true).put("metrics", metrics((Long) d[0]));
    }

    private static JSONArray metrics(long deviceId) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Object[] m : METRICS) {
            if ((Long) m[0] != deviceId) continue;
            arr.put(new JSONObject().put("key", m[1]).put("label", m[2]).put("unit", m[3]).put("type", m[4])
                    .put("decimals", m[5]));
        }
        return arr;
    }

    private static String reply(int code, String msg, Object data) {
        try {
            JSONObject o = new JSONObject().put("code", code).put("msg", msg);
            if (data != null) o.put("data", data);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
