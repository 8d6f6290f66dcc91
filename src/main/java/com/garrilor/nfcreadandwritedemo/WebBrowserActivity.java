/*
 * Hosts a WebView whose page, when it shares the DEFAULT_URL origin, can read and change a local
 * device-status store and start uploads of pending changes. onCreate builds the repository and
 * uploader, seeds data from the Intent, configures the WebView and then loads the start URL. Every
 * navigation recomputes mPageTrusted, which gates both the page-side bridge calls and the native
 * scripts run inside the page. When a page finishes loading, the activity reads the page's token
 * and mirrors the server's device list into the repository on a background thread. It then
 * re-injects window.HomeIMNative on the UI thread. onDestroy nulls mWebView so that late callbacks
 * see null and do nothing.
 */
package com.garrilor.nfcreadandwritedemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrilor.nfcreadandwritedemo.db.DeviceStatusRepository;
import com.garrilor.nfcreadandwritedemo.db.DeviceStatusUploader;
import com.garrilor.nfcreadandwritedemo.db.HimDeviceBridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 应用内浏览器：加载 DEFAULT_URL（可由 EXTRA_URL 覆盖），通过
 * window.AndroidDevice.call(json) 让页面按 action 读写本机缓存的设备状态，
 * 并在页面加载完成后注入 window.HomeIMNative。两者都只对与 DEFAULT_URL 同源的页面开放。
 * <p>
 * JS 侧示例：
 * <pre>
 * // 获取本地缓存设备状态
 * const r = JSON.parse(window.AndroidDevice.call(JSON.stringify({ action: 'listStatus' })));
 *
 * // 更新单台状态
 * JSON.parse(window.AndroidDevice.call(JSON.stringify({
 *   action: 'setStatus',
 *   deviceId: 1,
 *   status: { powerOn: true, temperature: 22 }
 * })));
 *
 * // 触发后台上传待同步队列，完成后会派发事件：
 * window.AndroidDevice.call(JSON.stringify({ action: 'syncPending' }));
 * window.addEventListener('homeim:sync', e => console.log(e.detail));
 * </pre>
 */
public class WebBrowserActivity extends Activity {

    /**
     * Log tag shared by the activity and its bridge; bridge logs record only the action name, not
     * the request body.
     */
    private static final String TAG = "WebBrowser";

    /**
     * Intent extra keys that a caller sets when starting this activity; each is read in onCreate
     * or in one of the seed methods.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_NICKNAME = "nickname";

    /**
     * Device extras are used only when deviceId is present and greater than zero and deviceStatus
     * holds a JSON object string; code and name are optional.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";
    public static final String EXTRA_DEVICE_CODE = "deviceCode";
    public static final String EXTRA_DEVICE_NAME = "deviceName";
    public static final String EXTRA_DEVICE_STATUS = "deviceStatus";

    /**
     * Name under which DeviceJsBridge appears to the page as window.AndroidDevice.
     */
    private static final String JS_BRIDGE_NAME = "AndroidDevice";
    /**
     * Interface name removed in onDestroy together with AndroidDevice; the object behind it comes
     * from HimSsoLoader.registerBridge.
     */
    private static final String JS_BRIDGE_HIM = "HimDeviceApi";
    /** 默认加载地址，可通过 EXTRA_URL 覆盖 */
    public static String DEFAULT_URL = "https://device-portal.example";

    /**
     * Set to null in onDestroy; background and async callbacks check it before touching the view.
     */
    private WebView mWebView;
    /**
     * Start URL after trimming, or DEFAULT_URL when the extra is absent or blank; the info action
     * reports it back to the page.
     */
    private String mUrl;
    /**
     * JSON of the device seeded from the Intent; sent once as HomeIMNative.preset on the first
     * trusted injection and then cleared.
     */
    private String mPendingInject;

    private DeviceStatusRepository mRepository;
    private DeviceStatusUploader mUploader;
    private HimDeviceBridge mHimBridge;

    /** 当前页面与 DEFAULT_URL 同源时为 true；只有这样的页面能使用两个本机桥 */
    private volatile boolean mPageTrusted;

    /** 由 {@link #syncFromPageToken()} 从页面回读，或由页面通过 setAuthToken 设置 */
    private String mAuthToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The repository and uploader must exist before seedFromIntent writes to the repository
        // and before any bridge call can arrive.
        super.onCreate(savedInstanceState);
        mRepository = new DeviceStatusRepository(this);
        mUploader = new DeviceStatusUploader(this);
        mUrl = resolveUrl();
        seedFromIntent();
        seedSsoAccount();

        // The view is created in code with no layout, so onDestroy must remove the interfaces and
        // destroy it by hand.
        mWebView = new WebView(this);
        mWebView.setBackgroundColor(Color.parseColor("#FFF7F4"));
        setContentView(mWebView);

        configureWebView(mWebView);
        // configureWebView runs first so that the client, both bridges and the initial trust flag
        // are set before any load starts.
        HimSsoLoader.loadOrUrl(mWebView, this, mUrl);

        if (getIntent() != null && getIntent().hasExtra(EXTRA_TITLE)) {
            setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        }
    }

    private String resolveUrl() {
        String url = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_URL);
        if (url == null || url.trim().isEmpty()) {
            return DEFAULT_URL;
        }
        return url.trim();
    }

    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Appends the app version to the platform user agent, for example "... HomeIMApp/1.0" when
        // the package version cannot be read.
        settings.setUserAgentString(settings.getUserAgentString()
                + " HomeIMApp/" + appVersionName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.setAcceptThirdPartyCookies(webView, true);
        }

        // Remote DevTools debugging is turned on only when the build carries FLAG_DEBUGGABLE.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // The String overload serves older platform versions and the WebResourceRequest
            // overload serves newer ones; both defer to handleUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl() == null ? null : request.getUrl().toString();
                return handleUrl(url);
            }

            // Trust is recomputed when each load starts, so a page from another origin loses
            // bridge access before its scripts run.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                trackPage(url);
            }

            // History updates can happen without a new page load, so trust and the remembered
            // account are refreshed here as well.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                trackPage(url);
                rememberSsoAccountFromPage();
            }

            // Runs the token read, the account read and then the injection; each one returns at
            // once when the page is not trusted.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                syncFromPageToken();
                rememberSsoAccountFromPage();
                injectBridgeReady();
            }
        });

        // Both bridges are registered before trackPage, because trackPage dereferences mHimBridge
        // and would throw if it were still null.
        webView.addJavascriptInterface(new DeviceJsBridge(), JS_BRIDGE_NAME);
        mHimBridge = HimSsoLoader.registerBridge(webView, this);
        trackPage(mUrl);
    }

    /** 页面切换时记下新页面是否同源，两个本机桥据此放行或拒绝 */
    private void trackPage(String url) {
        // The bridge methods run off the UI thread, which is why mPageTrusted is volatile and
        // written only here.
        mPageTrusted = sameOrigin(url, DEFAULT_URL);
        mHimBridge.setPageTrusted(mPageTrusted);
    }

    /** 协议、主机、端口都相同才算同源 */
    private static boolean sameOrigin(String url, String other) {
        // A null URL is parsed as "", which has no scheme, so it is never treated as same-origin.
        Uri a = Uri.parse(url == null ? "" : url);
        Uri b = Uri.parse(other);
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

    /**
     * Returning false lets the WebView load http and https itself; any other scheme, such as tel:,
     * is handed to the system as ACTION_VIEW.
     */
    private boolean handleUrl(String url) {
        if (url == null) return false;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        // A failure to start the activity, such as no handler for the scheme, is ignored, and true
        // is still returned so the WebView does not try to load the URL.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignore) {
        }
        return true;
    }

    /** 若从 Intent 里带了单台设备状态，落到本地库并注入页面（供页面先渲染旧数据）。 */
    private void seedFromIntent() {
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_DEVICE_ID)) return;
        // A missing or zero id reads as 0 and is rejected by the check below, just like a missing
        // status string.
        long deviceId = intent.getLongExtra(EXTRA_DEVICE_ID, 0L);
        String statusRaw = intent.getStringExtra(EXTRA_DEVICE_STATUS);
        if (deviceId <= 0 || statusRaw == null) return;

        try {
            JSONObject status = new JSONObject(statusRaw);
            JSONObject device = new JSONObject();
            device.put("id", deviceId);
            device.put("code", intent.getStringExtra(EXTRA_DEVICE_CODE));
            device.put("name", intent.getStringExtra(EXTRA_DEVICE_NAME));
            device.put("status", status);
            // The report time is the moment of seeding, because the Intent carries no timestamp.
            device.put("lastReportAt", System.currentTimeMillis());
            // Stored under the source "intent" and also logged as a setStatus event, which matches
            // what the page's own setStatus action does.
            mRepository.upsertOne(device, "intent");
            mRepository.addEvent(deviceId, "setStatus", status.toString());
            mPendingInject = device.toString();
            Log.d(TAG, "已按 Intent 预置设备状态: " + mPendingInject);
        } catch (JSONException e) {
            Log.w(TAG, "预置状态不是合法 JSON: " + statusRaw);
        }
    }

    /** 接收 Intent 带来的 SSO 账号，交给 HimSsoLoader 记录。 */
    private void seedSsoAccount() {
        Intent intent = getIntent();
        if (intent == null) return;
        String account = intent.getStringExtra(EXTRA_ACCOUNT);
        String nickname = intent.getStringExtra(EXTRA_NICKNAME);
        // A blank account is ignored; the nickname may be null.
        if (account == null || account.trim().isEmpty()) return;
        HimSsoLoader.setAccount(this, account, nickname);
    }

    /** 从页面 localStorage 读取当前登录账号，交给 HimSsoLoader 记录。 */
    private void rememberSsoAccountFromPage() {
        if (mWebView == null || !mPageTrusted) return;
        // The script returns a JSON string such as {"u":"alice","n":""}, or an empty string if
        // localStorage throws.
        String js = "(function(){try{return JSON.stringify({u:localStorage.getItem('homeim_username')||'',"
                + "n:localStorage.getItem('homeim_nick')||''})}catch(e){return ''}})()";
        mWebView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String raw = decodeJsString(value);
                if (raw.isEmpty()) return;
                try {
                    JSONObject o = new JSONObject(raw);
                    String u = o.optString("u", "").trim();
                    String n = o.optString("n", "").trim();
                    // An empty username does nothing, so a page that is logged out never clears an
                    // account stored earlier.
                    if (!u.isEmpty()) {
                        HimSsoLoader.setAccount(WebBrowserActivity.this, u, n);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "解析页面账号失败: " + raw);
                }
            }
        });
    }

    private void injectBridgeReady() {
        if (mWebView == null || !mPageTrusted) return;
        try {
            JSONObject all = new JSONObject();
            all.put("available", true);
            all.put("version", appVersionName());
            // Includes the whole local cache, so a page can render stored devices before the
            // server mirror finishes.
            all.put("cached", mRepository.listAll());
            if (mPendingInject != null) {
                all.put("preset", new JSONObject(mPendingInject));
            }
            // Embeds the JSON directly as a JS object literal and then fires homeim:native-ready,
            // so listeners get the same object as window.HomeIMNative.
            String js = "(function(){"
                    + "try{"
                    + "window.HomeIMNative=" + all.toString() + ";"
                    + "window.dispatchEvent(new CustomEvent('homeim:native-ready',{detail:window.HomeIMNative}));"
                    + "}catch(e){console.log('homeim bridge',e);}"
                    + "})();";
            mWebView.evaluateJavascript(js, null);
            // Cleared only after a successful evaluate; if building the JSON throws, the preset is
            // kept for the next attempt.
            mPendingInject = null;
        } catch (Exception e) {
            Log.w(TAG, "注入桥信息失败: " + e.getMessage());
        }
    }

    /**
     * Used in the user agent, in HomeIMNative.version and in the info action; it falls back to
     * "1.0" on any lookup failure.
     */
    private String appVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }

    /** 从页面 localStorage 的 homeim_token 回读 token，并用它在后台拉取设备清单镜像到本地库。 */
    private void syncFromPageToken() {
        if (mWebView == null || !mPageTrusted) return;
        String js = "(function(){try{return localStorage.getItem('homeim_token')||''}catch(e){return ''}})()";
        mWebView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String token = decodeJsString(value);
                if (token.isEmpty()) return;
                // The token is stored for getAuthToken and passed to the uploader before the fetch
                // begins, so a syncPending call started later already has it.
                mAuthToken = token;
                mUploader.setAuthToken(token);
                // A new thread is started on each trusted page finish that yields a token, because
                // the network fetch must not run on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchAndCache(token);
                    }
                }, "device-mirror").start();
            }
        });
    }

    /**
     * {@code evaluateJavascript} 的回调返回值是 JSON 字面量：字符串会被包一层双引号并转义，
     * 需要用 JSONTokener 反序列化一次。非字符串结果返回空串。
     */
    private static String decodeJsString(String raw) {
        // For example, "\"abc\"" gives abc, while "null", "42" or "{}" give "".
        if (raw == null) return "";
        raw = raw.trim();
        if (raw.isEmpty() || "null".equals(raw)) return "";
        try {
            Object parsed = new JSONTokener(raw).nextValue();
            if (parsed instanceof String) {
                return ((String) parsed).trim();
            }
            return "";
        } catch (Exception ignore) {
            // 解析失败时去掉引号后返回
            return raw.replace("\"", "").trim();
        }
    }

    private void fetchAndCache(String token) {
        HttpURLConnection conn = null;
        try {
            // The list always comes from DEFAULT_URL, whatever page is shown; only a 200 response
            // is parsed.
            URL url = new URL(DEFAULT_URL + "/api/device/list");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() == 200) {
                String body = readAll(conn.getInputStream());
                JSONObject resp = new JSONObject(body);
                // A response without a "data" array gives null here, which is passed to upsertAll
                // unchanged.
                JSONArray data = resp.optJSONArray("data");
                int count = mRepository.upsertAll(data, "server");
                Log.d(TAG, "已镜像 " + count + " 台设备状态到本地库");
                // A local copy is taken because onDestroy may set mWebView to null between the
                // check and the post.
                WebView webView = mWebView;
                if (webView != null) {
                    // evaluateJavascript must run on the UI thread, so the re-injection is posted
                    // back to the view.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            injectBridgeReady();
                        }
                    });
                }
            } else {
                Log.w(TAG, "镜像设备失败 HTTP " + conn.getResponseCode());
            }
        } catch (Exception e) {
            Log.w(TAG, "镜像设备异常: " + e.getMessage());
        } finally {
            // Runs for both success and failure, so the connection is released even when parsing
            // throws.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * readLine strips line breaks and none are appended back, so multi-line text is joined; this
     * is harmless for JSON.
     */
    private String readAll(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history and only closes the activity when there
        // is nothing left to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
            // pauseTimers and resumeTimers act on all WebViews in the process, not only this one,
            // so they are paired across onPause and onResume.
            mWebView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
            mWebView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Both interfaces are removed before destroy so the page cannot call into the activity
            // while it is torn down.
            mWebView.removeJavascriptInterface(JS_BRIDGE_NAME);
            mWebView.removeJavascriptInterface(JS_BRIDGE_HIM);
            mWebView.setWebChromeClient(null);
            mWebView.stopLoading();
            mWebView.destroy();
            // Null signals destruction to the fetch thread, the account and token callbacks and
            // the sync callback.
            mWebView = null;
        }
        super.onDestroy();
    }

    /** 暴露给网页的 JS 接口。 */
    private class DeviceJsBridge {

        /** 统一入口：body 为 JSON，按其中的 action 分发。 */
        @JavascriptInterface
        public String call(String body) {
            // The check runs before the body is parsed, so a page from another origin gets only
            // this error and learns nothing about the stored data.
            if (!mPageTrusted) return error("页面与 " + DEFAULT_URL + " 不同源，不能使用本机接口");
            JSONObject req;
            try {
                // A null or blank body becomes {}, whose action is "", which falls through to the
                // unknown-action error.
                req = (body == null || body.trim().isEmpty())
                        ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                return error("body 不是合法 JSON");
            }
            String action = req.optString("action", "");
            // 只记录 action，body 里可能带 token
            Log.d(TAG, "JS -> native: " + action);
            try {
                // The action name selects the handler; any exception a handler throws is caught
                // below and returned as an error object, so the page always receives a JSON
                // string.
                switch (action) {
                    case "info":
                        return info().toString();
                    case "saveStatus":
                        return saveStatus(req).toString();
                    case "setStatus":
                        return setStatus(req).toString();
                    case "getStatus":
                        return getStatus(req);
                    case "listStatus":
                        return mRepository.listAll().toString();
                    case "listEvents":
                        // Defaults to 50 events when the request gives no limit.
                        return mRepository.listEvents(req.optInt("limit", 50)).toString();
                    case "pendingSync":
                        return mRepository.listPending().toString();
                    case "syncPending":
                        return syncPending(req).toString();
                    case "addEvent":
                        return addEvent(req).toString();
                    case "setAuthToken":
                        // A request without a token stores "", which clears the token that was
                        // held before.
                        mAuthToken = req.optString("token", "");
                        mUploader.setAuthToken(mAuthToken);
                        return ok("token 已记录").toString();
                    case "clear":
                        return ok("已清空 " + mRepository.clearAll() + " 台设备缓存").toString();
                    default:
                        return error("未知 action: " + action);
                }
            } catch (Exception e) {
                Log.w(TAG, "处理 " + action + " 失败", e);
                return error(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        /** 返回当前记录的 token，未记录或页面不同源时返回空串。 */
        @JavascriptInterface
        public String getAuthToken() {
            // Trust is checked again here because getAuthToken is reached without going through
            // call.
            return mAuthToken == null || !mPageTrusted ? "" : mAuthToken;
        }

        private JSONObject info() throws JSONException {
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("version", appVersionName());
            r.put("url", mUrl);
            r.put("count", mRepository.count());
            r.put("pending", mRepository.pendingCount());
            return r;
        }

        private JSONObject saveStatus(JSONObject req) throws JSONException {
            // An array in "devices" takes priority; a single "device" object is wrapped into a
            // one-element array; with neither, null is passed on.
            JSONArray devices = req.optJSONArray("devices");
            if (devices == null && req.has("device")) {
                JSONObject one = req.optJSONObject("device");
                devices = new JSONArray();
                devices.put(one);
            }
            int count = mRepository.upsertAll(devices, "page");
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("saved", count);
            r.put("total", mRepository.count());
            return r;
        }

        private JSONObject setStatus(JSONObject req) throws JSONException {
            // The id is taken from "deviceId", falling back to "id"; for example, {id: 5} gives 5,
            // and a missing or non-positive id is rejected.
            long deviceId = req.optLong("deviceId", req.optLong("id", 0));
            JSONObject status = req.optJSONObject("status");
            if (deviceId <= 0 || status == null) {
                JSONObject bad = new JSONObject();
                bad.put("ok", false);
                bad.put("message", "deviceId/status 不能为空");
                return bad;
            }
            boolean saved = mRepository.updateStatus(deviceId, status, "page");
            // The event is logged even when updateStatus returns false; the action read here is
            // always "setStatus", because call dispatched on it.
            mRepository.addEvent(deviceId, req.optString("action", "setStatus"), status.toString());
            JSONObject r = new JSONObject();
            r.put("ok", saved);
            r.put("deviceId", deviceId);
            r.put("status", status);
            r.put("pending", mRepository.pendingCount());
            return r;
        }

        private String getStatus(JSONObject req) {
            long deviceId = req.optLong("deviceId", req.optLong("id", 0));
            JSONObject one = mRepository.get(deviceId);
            // The literal string "null" makes JSON.parse on the page return null for an unknown
            // device.
            return one == null ? "null" : one.toString();
        }

        private JSONObject syncPending(JSONObject req) throws JSONException {
            // A token in the request takes precedence; otherwise the one last stored by
            // setAuthToken or read from the page is used.
            mUploader.setAuthToken(req.optString("token", mAuthToken));
            String baseUrl = req.optString("baseUrl", DEFAULT_URL);
            // 只发往与 DEFAULT_URL 同源的地址，待同步数据和 token 不交给页面指定的其他服务器
            mUploader.setBaseUrl(sameOrigin(baseUrl, DEFAULT_URL) ? baseUrl : DEFAULT_URL);
            // The call returns right away; the page learns the outcome from the homeim:sync event
            // fired by the callback.
            mUploader.uploadAsync(new DeviceStatusUploader.Callback() {
                @Override
                public void onFinished(int uploaded, int failed, String message) {
                    // The sync may finish after onDestroy, so the event is skipped once the view
                    // is gone.
                    if (mWebView == null) return;
                    try {
                        JSONObject detail = new JSONObject();
                        // For example, 3 uploaded and 0 failed give ok true, while 2 uploaded and
                        // 1 failed give ok false.
                        detail.put("ok", failed == 0);
                        detail.put("uploaded", uploaded);
                        detail.put("failed", failed);
                        detail.put("message", message);
                        detail.put("pending", mRepository.pendingCount());
                        String js = "window.dispatchEvent(new CustomEvent('homeim:sync',{detail:" + detail.toString() + "}));";
                        mWebView.evaluateJavascript(js, null);
                    } catch (JSONException ignore) {
                    }
                }
            });
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("async", true);
            r.put("pending", mRepository.pendingCount());
            return r;
        }

        private JSONObject addEvent(JSONObject req) throws JSONException {
            // Missing fields become deviceId 0 and empty strings, so the result depends on what
            // the repository returns for them; ok is true only for a positive row id.
            long id = mRepository.addEvent(
                    req.optLong("deviceId", 0),
                    req.optString("action", ""),
                    req.optString("detail", "")
            );
            JSONObject r = new JSONObject();
            r.put("ok", id > 0);
            r.put("id", id);
            return r;
        }

        private JSONObject ok(String message) throws JSONException {
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("message", message);
            return r;
        }

        /**
         * Unlike ok, this returns a string and swallows JSONException, so it can be used in places
         * that cannot throw.
         */
        private String error(String message) {
            JSONObject r = new JSONObject();
            try {
                r.put("ok", false);
                r.put("message", message);
            } catch (JSONException ignore) {
            }
            return r.toString();
        }
    }
}
