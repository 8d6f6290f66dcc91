/*
 * Exposes device-monitoring history to a WebView page through JavascriptInterface methods backed
 * by the local HimDeviceDB store, plus a background sync that pulls data from the REST service.
 * The synchronous methods read or clear the store and return a JSON string whose code field is 0
 * on success. syncDeviceHistory instead runs doSync on a new thread. doSync fetches the device
 * list, then fetches each device's metric history incrementally, prunes old rows, and reports
 * progress and the final result by posting JavaScript to the WebView on the main thread. Every
 * entry point first checks mPageTrusted, which the host sets through setPageTrusted.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HIM 设备监测本地数据桥接层（通过 JavascriptInterface 暴露给 WebView）。
 *
 * 1) 把服务器返回的设备监测历史数据写入本地数据库；
 * 2) 按区间查询本地数据（不依赖网络）；
 * 3) 增量同步远端新增数据，同时删除超 30 天的旧数据。
 *
 * 使用的 REST 接口：
 *   GET /api/device/list
 *   GET /api/device/:id/history?metric=&range=&max=&after=
 */
public class HimDeviceBridge {

    private static final String TAG = "HimDeviceBridge";

    /**
     * Base URL that every request path is appended to; hello also returns it to the page as
     * api_base.
     */
    public static String        API_BASE      = "https://device-service.example/api";
    /**
     * Range sent to the history endpoint when the page passes an empty range to syncDeviceHistory.
     */
    public static final String  DEFAULT_RANGE = "7d";
    /** 每次请求的最大点数 */
    private static final int    SYNC_MAX_POINTS = 3000;
    /** 增量拉取时从本地最新时间戳向前回溯的重叠窗口 */
    private static final long   OVERLAP_MS      = 5L * 60 * 1000;
    /** 本地数据保留天数 */
    private static final int    RETENTION_DAYS  = 30;

    /**
     * The application context is held rather than the passed context, so the bridge does not keep
     * an Activity alive.
     */
    private final Context mContext;
    private final HimDeviceDB mDb;
    private final WebView mWebView;
    /**
     * Main-looper handler used by callback, because doSync runs on a worker thread.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /** 宿主在页面切换时更新；为 false 时（页面与门户不同源）各接口一律拒绝 */
    private volatile boolean mPageTrusted = true;

    /**
     * The WebView may be null; in that case callback logs and drops results instead of failing.
     */
    public HimDeviceBridge(Context ctx, WebView webView) {
        this.mContext = ctx.getApplicationContext();
        this.mDb = HimDeviceDB.getInstance(ctx);
        this.mWebView = webView;
    }

    /**
     * The host writes this flag, and the JavaScript bridge and sync threads read it; volatile
     * makes the latest value visible to those threads. It is checked only on entry, so a sync that
     * has already started keeps running after the flag turns false.
     */
    public void setPageTrusted(boolean trusted) {
        mPageTrusted = trusted;
    }

    // ──────────────────────────────
    // JavascriptInterface 同步方法
    // ──────────────────────────────
    @JavascriptInterface
    public String hello() {
        // Returns the version, API base, database path, the HimDeviceDB.CODES list and the store
        // stats in one object; any exception from the store becomes a 500 error string through
        // err.
        if (!mPageTrusted) return errJson(403, "页面来源不受信任");
        try {
            JSONObject o = new JSONObject();
            o.put("code", 0);
            o.put("version", 1);
            o.put("api_base", API_BASE);
            o.put("db_path", mDb.getDbPath());
            o.put("codes", new JSONArray(Arrays.asList(HimDeviceDB.CODES)));
            o.put("stats", mDb.stats());
            return o.toString();
        } catch (Throwable t) { return err(t); }
    }

    @JavascriptInterface
    public String localInfo() {
        if (!mPageTrusted) return errJson(403, "页面来源不受信任");
        try {
            JSONObject o = new JSONObject();
            o.put("code", 0);
            o.put("data", mDb.stats());
            return o.toString();
        } catch (Throwable t) { return err(t); }
    }

    @JavascriptInterface
    public String deviceListLocal(String token) {
        if (!mPageTrusted) return errJson(403, "页面来源不受信任");
        try {
            JSONObject o = new JSONObject();
            o.put("code", 0);
            // ownerIdFromToken yields 0 for a missing or unparsable token, and that 0 is passed to
            // loadDevices unchanged.
            o.put("data", mDb.loadDevices(ownerIdFromToken(token)));
            return o.toString();
        } catch (Throwable t) { return err(t); }
    }

    /**
     * 查询本地区间数据。
     */
    @JavascriptInterface
    public String deviceHistoryLocal(String deviceId, String metric, String range, String metricsJson) {
        if (!mPageTrusted) return errJson(403, "页面来源不受信任");
        try {
            // parseLong returns 0 for null, blank or non-numeric ids, so the id <= 0 check below
            // rejects all of them with code 400.
            long id = parseLong(deviceId);
            JSONObject o = new JSONObject();
            if (id <= 0) { o.put("code", 400); o.put("msg", "设备 ID 无效"); return o.toString(); }
            JSONArray hint = null;
            // A malformed metricsJson is ignored and hint stays null, so the query still runs
            // instead of failing the whole call.
            try { if (!TextUtils.isEmpty(metricsJson)) hint = new JSONArray(metricsJson); }
            catch (Throwable ignore) {}
            o.put("code", 0);
            o.put("data", mDb.queryHistory(id, metric, range, hint));
            return o.toString();
        } catch (Throwable t) { return err(t); }
    }

    /**
     * 后台增量拉取，进度与结果通过
     * `window.__himDeviceSynced(json)` 回调前端。
     */
    @JavascriptInterface
    public void syncDeviceHistory(final String token, final String range) {
        // The method returns void, so a rejected page gets no error callback. The work runs on a
        // new named thread, so the JavaScript call returns at once and the blocking network I/O
        // stays off the bridge thread.
        if (!mPageTrusted) return;
        new Thread(new Runnable() {
            @Override public void run() {
                doSync(token, TextUtils.isEmpty(range) ? DEFAULT_RANGE : range);
            }
        }, "him-device-sync").start();
    }

    private void doSync(String token, String range) {
        long started = System.currentTimeMillis();
        // A missing token is reported through the same callback path as results, because this runs
        // on the worker thread and has no return value.
        if (TextUtils.isEmpty(token)) {
            callback(errJson(401, "缺少登录凭证，请重新进入家庭信息箱"));
            return;
        }
        long ownerId = ownerIdFromToken(token);
        try {
            // httpGet returns an empty string on network failure, and parse turns that into null.
            // A non-2xx body is still parsed, so the server's code and msg can be forwarded to the
            // page.
            String listBody = httpGet(API_BASE + "/device/list", token);
            JSONObject listResp = parse(listBody);
            if (listResp == null) {
                callback(errJson(500, "无法连接服务器，请检查网络"));
                return;
            }
            if (listResp.optInt("code", -1) != 0) {
                callback(errJson(listResp.optInt("code", 500),
                        listResp.optString("msg", "服务器返回异常")));
                return;
            }
            JSONArray devices = listResp.optJSONArray("data");
            if (devices == null) devices = new JSONArray();
            // The device list is saved before any history request, so local device queries reflect
            // the server list even if later metric requests fail.
            mDb.saveDevices(devices, ownerId);

            int deviceTotal = devices.length();
            int deviceDone = 0;
            int metricDone = 0;
            int pointsSaved = 0;

            // For each device with a positive id, each metric with a non-empty key is requested
            // separately; a failing metric is logged and skipped without stopping the others.
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                if (d == null) continue;
                long deviceId = d.optLong("id", 0);
                String code   = d.optString("code", "");
                String name   = d.optString("name", "");
                if (deviceId <= 0) continue;
                JSONArray metrics = d.optJSONArray("metrics");
                int mn = metrics == null ? 0 : metrics.length();
                for (int j = 0; j < mn; j++) {
                    JSONObject m = metrics.optJSONObject(j);
                    if (m == null) continue;
                    String metricKey = m.optString("key", "");
                    if (TextUtils.isEmpty(metricKey)) continue;

                    // Sets the incremental start point. With localMax = 1,000,000,000 ms, afterTs
                    // = 999,700,000, five minutes earlier, so points just before the last stored
                    // one are fetched again and passed to savePoints. When localMax is 0 or not
                    // above OVERLAP_MS, afterTs stays at or below 0 and the after parameter is
                    // omitted, so the full range is requested.
                    long localMax = mDb.maxTs(deviceId, metricKey);
                    long afterTs = 0;
                    if (localMax > 0) afterTs = localMax - OVERLAP_MS;

                    StringBuilder url = new StringBuilder();
                    url.append(API_BASE).append("/device/").append(deviceId)
                       .append("/history")
                       .append("?metric=").append(urlEncode(metricKey))
                       .append("&range=").append(urlEncode(range))
                       .append("&max=").append(SYNC_MAX_POINTS);
                    if (afterTs > 0) url.append("&after=").append(afterTs);

                    String body = httpGet(url.toString(), token);
                    JSONObject resp = parse(body);
                    if (resp == null || resp.optInt("code", -1) != 0) {
                        Log.w(TAG, "同步失败 device=" + deviceId + " metric=" + metricKey
                                + " -> " + (resp == null ? "网络异常" : resp.optString("msg")));
                        continue;
                    }
                    JSONObject data = resp.optJSONObject("data");
                    if (data == null) continue;
                    JSONArray defs = data.optJSONArray("metrics");
                    // Metric definitions in the response are optional; points are saved even when
                    // defs is absent.
                    if (defs != null) mDb.saveMetrics(deviceId, defs);
                    int n = mDb.savePoints(deviceId, ownerId, code, metricKey, data.optJSONArray("points"));
                    pointsSaved += n;
                    metricDone++;
                    // Progress is posted after every metric and again after every device, with a
                    // running total of saved points. deviceDone counts finished devices, so it
                    // lags by one while a device's metrics are being fetched.
                    progress(deviceDone, deviceTotal, name, metricKey, pointsSaved);
                }
                deviceDone++;
                progress(deviceDone, deviceTotal, name, "", pointsSaved);
            }
            // The (long) cast is needed because 30 * 24 * 3600 * 1000 = 2,592,000,000 exceeds
            // Integer.MAX_VALUE and would overflow in int arithmetic. Rows older than now minus
            // that span are removed only after all devices have been synced.
            int pruned = mDb.prune(System.currentTimeMillis() - (long) RETENTION_DAYS * 24 * 3600 * 1000);
            // now is read once and reused for the stored meta value, the elapsed ms and last_sync,
            // so all three agree.
            long now = System.currentTimeMillis();
            mDb.metaPut("device_last_sync", String.valueOf(now));
            JSONObject o = new JSONObject();
            o.put("phase", "done");
            o.put("code", 0);
            o.put("devices", deviceTotal);
            o.put("metrics", metricDone);
            o.put("points", pointsSaved);
            o.put("pruned", pruned);
            o.put("ms", now - started);
            o.put("range", range);
            o.put("last_sync", now);
            o.put("stats", mDb.stats());
            o.put("msg", "已同步 " + deviceTotal + " 台设备 / " + metricDone + " 个指标，新增 " + pointsSaved + " 个数据点");
            // The summary message is stored under device_last_sync_ok before the final callback is
            // posted.
            mDb.metaPut("device_last_sync_ok", o.optString("msg"));
            callback(o.toString());
        } catch (Throwable t) {
            // Any unexpected exception ends the whole sync with a single error callback; points
            // already saved for earlier metrics stay in the store.
            Log.e(TAG, "syncDeviceHistory 异常", t);
            callback(errJson(500, "同步异常: " + t.getMessage()));
        }
    }

    @JavascriptInterface
    public String clearLocal() {
        if (!mPageTrusted) return errJson(403, "页面来源不受信任");
        try {
            // Stats are read after clearData, so the page receives the emptied counts.
            mDb.clearData();
            JSONObject o = new JSONObject();
            o.put("code", 0);
            o.put("msg", "已清空本地监测数据");
            o.put("stats", mDb.stats());
            return o.toString();
        } catch (Throwable t) { return err(t); }
    }

    // ──────────────────────────────
    // 工具 / 回调
    // ──────────────────────────────
    private void progress(int done, int total, String device, String metric, int points) {
        // Errors while building the JSON are swallowed, so a lost progress message never
        // interrupts the sync loop.
        try {
            JSONObject o = new JSONObject();
            o.put("phase", "progress");
            o.put("code", 0);
            o.put("done", done);
            o.put("total", total);
            o.put("device", device == null ? "" : device);
            o.put("metric", metric == null ? "" : metric);
            o.put("points", points);
            callback(o.toString());
        } catch (Throwable e) { /* ignore */ }
    }

    private void callback(final String json) {
        if (mWebView == null) {
            Log.w(TAG, "无 WebView 引用，结果无法回灌");
            return;
        }
        // evaluateJavascript must be called on the UI thread, so the script is posted to mMain.
        // JSONObject.quote wraps the payload as a JavaScript string literal, so the page handler
        // receives a string to parse. The && guard avoids a script error when the page has not
        // defined window.__himDeviceSynced.
        mMain.post(new Runnable() {
            @Override public void run() {
                try {
                    mWebView.evaluateJavascript(
                            "window.__himDeviceSynced && window.__himDeviceSynced(" + JSONObject.quote(json) + ");",
                            null);
                } catch (Throwable t) {
                    Log.e(TAG, "回灌失败", t);
                }
            }
        });
    }

    /** 从 JWT payload 的 sub 字段解出 ownerId。无 token 或解析失败返回 0。*/
    private long ownerIdFromToken(String token) {
        try {
            if (TextUtils.isEmpty(token)) return 0;
            // A JWT is dot-separated as header.payload.signature. parts[1], the payload, is
            // decoded as URL-safe Base64 without padding. For example, a payload of {"sub":"42"}
            // gives 42, while a missing or non-numeric sub gives 0 through parseLong.
            String[] parts = token.split("\\.");
            if (parts.length < 2) return 0;
            byte[] raw = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject payload = new JSONObject(new String(raw, "UTF-8"));
            String sub = payload.optString("sub", "0");
            return parseLong(sub);
        } catch (Throwable t) {
            Log.w(TAG, "解析 token 失败: " + t);
            return 0;
        }
    }

    private String httpGet(String url, String token) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            // Allows 15 s to connect and 30 s to read; exceeding either limit throws, and the
            // method then returns an empty string.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", "application/json");
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            int status = conn.getResponseCode();
            // Non-2xx responses are read from the error stream, so the server's JSON error body
            // reaches parse.
            InputStream is = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
            String body = readAll(is);
            Log.i(TAG, "GET " + status + " len=" + body.length() + " -> " + url);
            return body;
        } catch (Throwable t) {
            Log.e(TAG, "GET 异常: " + url, t);
            return "";
        } finally {
            // Disconnects on success and on failure alike.
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
        }
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        // Lines are joined without separators, so line breaks in the body are dropped; closing the
        // reader also closes the stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    private static JSONObject parse(String body) {
        // An empty body means the request failed; callers treat the null returned here as a
        // network error.
        if (TextUtils.isEmpty(body)) return null;
        try { return new JSONObject(body); } catch (Throwable ignore) { return null; }
    }

    private static String urlEncode(String s) {
        // Falls back to the raw string if encoding throws.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Throwable e) { return s; }
    }
    private static long parseLong(String s) {
        try { return Long.parseLong(s == null ? "" : s.trim()); }
        catch (Throwable e) { return 0; }
    }

    private static String errJson(int code, String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("phase", "error");
            o.put("code", code);
            o.put("msg", msg == null ? "" : msg);
            return o.toString();
        } catch (Throwable e) {
            // Hand-written fallback used if building the JSON object throws.
            return "{\"phase\":\"error\",\"code\":500,\"msg\":\"internal error\"}";
        }
    }
    private static String err(Throwable t) {
        Log.e(TAG, "桥方法异常", t);
        // String.valueOf turns a null exception message into the text "null".
        return errJson(500, String.valueOf(t.getMessage()));
    }
}
