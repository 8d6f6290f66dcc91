/*
 * Stores the signed-in account and nickname in private SharedPreferences. loadOrUrl reads them
 * back and adds them as account and nickname query parameters. registerBridge attaches a new
 * HimDeviceBridge to the WebView.
 */
package com.garrilor.nfcreadandwritedemo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import com.garrilor.nfcreadandwritedemo.db.HimDeviceBridge;

/**
 * 家庭信息箱单点登录加载器：
 * 记住当前登录账号（来自 Intent 或页面 localStorage），加载页面时把账号带给页面
 * （account / nickname 查询参数），并把 HimDeviceBridge 以 "HimDeviceApi" 挂到页面上。
 */
public final class HimSsoLoader {

    private static final String PREFS = "him_sso";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_NICKNAME = "nickname";
    /** 与 WebBrowserActivity.onDestroy 里移除的名字一致 */
    private static final String JS_BRIDGE_HIM = "HimDeviceApi";

    private HimSsoLoader() {
    }

    /** 记住登录账号与昵称 */
    public static void setAccount(Context context, String account, String nickname) {
        // A null nickname is stored as an empty string. apply() writes to disk in the background.
        prefs(context).edit()
                .putString(KEY_ACCOUNT, account.trim())
                .putString(KEY_NICKNAME, nickname == null ? "" : nickname.trim())
                .apply();
    }

    /** 有记住的账号时带上账号加载 url，否则直接加载 url */
    public static void loadOrUrl(WebView webView, Activity activity, String url) {
        SharedPreferences sp = prefs(activity);
        String account = sp.getString(KEY_ACCOUNT, "");
        // With no stored account, the page is loaded unchanged.
        if (account.isEmpty()) {
            webView.loadUrl(url);
            return;
        }
        // Parameters are appended after any existing ones; for example, page?a=1 becomes
        // page?a=1&account=a1&nickname=n1.
        webView.loadUrl(Uri.parse(url).buildUpon()
                .appendQueryParameter(KEY_ACCOUNT, account)
                .appendQueryParameter(KEY_NICKNAME, sp.getString(KEY_NICKNAME, ""))
                .build().toString());
    }

    /** 把设备监测桥挂到页面上：window.HimDeviceApi，并返回它 */
    public static HimDeviceBridge registerBridge(WebView webView, Activity activity) {
        HimDeviceBridge bridge = new HimDeviceBridge(activity, webView);
        webView.addJavascriptInterface(bridge, JS_BRIDGE_HIM);
        return bridge;
    }

    private static SharedPreferences prefs(Context context) {
        // The application context ties every caller to the same preference file, whichever
        // activity passes it in.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
