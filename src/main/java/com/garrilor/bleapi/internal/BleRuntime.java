package com.garrilor.bleapi.internal;

import android.content.Context;
import android.util.Log;

import com.garrilor.bleapi.BuildConfig;
import com.garrilor.pluginsdk.PluginCallback;
import com.garrilor.pluginsdk.PluginException;
import com.garrilor.pluginsdk.PluginHandle;
import com.garrilor.pluginsdk.PluginManager;

import java.io.InputStream;

/**
 * Loads the BLE SDK plugin and holds its client for {@link com.garrilor.bleapi.CRPBleClient}.
 *
 * <p>The plugin is loaded asynchronously; until it is ready the state here tells callers whether it
 * is still loading, how far the download got, and why the last attempt failed.
 */
public final class BleRuntime {

    private static final String TAG = "BleRuntime";

    static final String PLUGIN_ID = "crpblelib";
    static final String PLUGIN_CLIENT = "com.crrepa.ble.CRPBleClient";

    private static volatile Object sPluginClient;
    private static volatile boolean sLoading;
    private static volatile int sProgress = -1;
    private static volatile String sLastError;

    private BleRuntime() { }

    /**
     * Starts loading the plugin unless it is loaded or loading already, so repeated calls are
     * harmless.
     */
    public static synchronized void init(Context context) {
        if (sPluginClient != null || sLoading) return;
        sLoading = true;
        sProgress = -1;
        final Context app = context.getApplicationContext();
        PluginManager pm = PluginManager.get();
        pm.init(app);
        String catalog = "plugins.json";
        // The debug catalog is used only when it is there, as in PluginSelfTest.
        if (BuildConfig.DEBUG && assetExists(app, "plugins.debug.json")) {
            catalog = "plugins.debug.json";
        }
        try {
            pm.loadCatalogFromAssets(catalog);
        } catch (PluginException e) {
            fail(e);
            return;
        }
        pm.load(PLUGIN_ID, new PluginCallback() {
            @Override
            public void onProgress(int percent) {
                sProgress = percent;
            }

            @Override
            public void onReady(PluginHandle handle) {
                try {
                    // The plugin's client gets the plugin context, so it reads its own resources.
                    Object client = handle.callStatic(PLUGIN_CLIENT, "create",
                            handle.getPluginContext());
                    sLastError = null;
                    sProgress = 100;
                    sPluginClient = client;
                    sLoading = false;
                    Log.i(TAG, "BLE 插件就绪: " + handle);
                } catch (PluginException e) {
                    fail(e);
                }
            }

            @Override
            public void onError(PluginException e) {
                fail(e);
            }
        });
    }

    private static void fail(PluginException e) {
        sLastError = describe(e);
        Log.e(TAG, "BLE 插件加载失败: " + sLastError);
        sLoading = false;
    }

    /**
     * The exception's text followed by each cause it does not already show, so the detail names the
     * root failure (e.g. a refused connection or the HTTP status) that getPluginErrorBrief reads.
     */
    private static String describe(Throwable e) {
        StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
        for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
            String s = c.toString();
            if (sb.indexOf(s) < 0) sb.append(" <- ").append(s);
        }
        return sb.toString();
    }

    /**
     * The plugin's client, or null while it is not loaded; a load that failed is started again,
     * so a caller's retry also retries the plugin.
     */
    public static Object pluginClient(Context context) {
        Object client = sPluginClient;
        if (client == null && !sLoading) {
            init(context);
            client = sPluginClient;
        }
        return client;
    }

    public static boolean isReady() {
        return sPluginClient != null;
    }

    public static boolean isLoading() {
        return sLoading;
    }

    /** Download percent, -1 while unknown. */
    public static int getProgress() {
        return sProgress;
    }

    /** The detail of the latest load failure, null when there is none. */
    public static String getLastError() {
        return sLastError;
    }

    private static boolean assetExists(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
