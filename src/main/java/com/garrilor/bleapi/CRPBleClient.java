package com.garrilor.bleapi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garrilor.bleapi.conn.CRPBleConnection;
import com.garrilor.bleapi.conn.CRPBleDevice;
import com.garrilor.bleapi.internal.BleBridge;
import com.garrilor.bleapi.internal.BleRuntime;
import com.garrilor.bleapi.scan.callback.CRPScanCallback;

/**
 * The BLE SDK's entry point: device scanning and obtaining connections.
 *
 * <p>This class does <b>not</b> touch BLE APIs directly — every call is
 * forwarded to the {@link com.garrilor.bleapi.internal.BleRuntime#pluginClient loaded plugin client}.
 */
public final class CRPBleClient {

    private final Context mContext;

    private CRPBleClient(Context context) {
        // Holding the application context keeps the client from retaining an Activity or other
        // short-lived context.
        mContext = context.getApplicationContext();
    }

    /**
     * Create a client and initialize the plugin runtime with the application context.
     */
    public static CRPBleClient create(Context context) {
        CRPBleClient client = new CRPBleClient(context);
        // The runtime also gets the application context, and is initialized before the client is
        // handed out.
        BleRuntime.init(client.mContext);
        return client;
    }

    /** Start BLE scanning. Returns whether the call succeeded. */
    public boolean scanDevice(CRPScanCallback scanCallback, long scanDuration) {
        Object plugin = delegate();
        // With no plugin loaded, scanning reports failure instead of throwing.
        if (plugin == null) return false;
        Object r = BleBridge.invokePlugin(plugin, CRPBleClient.class,
                "scanDevice", scanCallback, scanDuration);
        // A null or non-Boolean reply from the plugin also counts as failure.
        return (r instanceof Boolean) && (Boolean) r;
    }

    /** Cancel an ongoing scan. */
    public void cancelScan() {
        Object plugin = delegate();
        if (plugin == null) return;
        BleBridge.invokePlugin(plugin, CRPBleClient.class, "cancelScan");
    }

    /**
     * Get a device by MAC address. Even if the plugin isn't loaded or returns
     * nothing for this MAC, <b>a non-null object is always returned</b>
     * (its connection is null while unavailable).
     */
    public CRPBleDevice getBleDevice(String macAddress) {
        Object plugin = delegate();
        if (plugin != null) {
            Object r = BleBridge.invokePlugin(plugin, CRPBleClient.class,
                    "getBleDevice", macAddress);
            // A null reply falls through to the placeholder below, so callers never get null.
            if (r != null) {
                return (CRPBleDevice) BleBridge.toHost(r,
                        CRPBleDevice.class, CRPBleDevice.class);
            }
        }
        return new UnavailableDevice();
    }

    /** Whether the BLE plugin is ready. */
    public boolean isReady() {
        return BleRuntime.isReady();
    }

    /** Whether the BLE plugin is not ready yet and still loading. */
    public boolean isPluginLoading() {
        // Loading is reported only while not ready, so this and isReady() are never both true.
        return !BleRuntime.isReady()
                && BleRuntime.isLoading();
    }

    /** Plugin loading progress. */
    public int getPluginProgress() {
        return BleRuntime.getProgress();
    }

    /** The detailed reason for the plugin's latest failure. */
    public String getPluginError() {
        return BleRuntime.getLastError();
    }

    /**
     * A short UI hint inferred from {@link #getPluginError()}, carrying no
     * exception class names; returns null when no error is recorded.
     */
    public String getPluginErrorBrief() {
        String err = BleRuntime.getLastError();
        if (err == null || err.isEmpty()) return null;
        // Checks run in order and the first match wins, so an error mentioning both "403" and a
        // timeout gets the 403 hint.
        if (err.contains("403") || err.contains("DownloadForbidden")) {
            return "插件服务器拒绝下载（HTTP 403）";
        }
        if (err.contains("404")) return "插件下载地址不存在（HTTP 404）";
        if (err.contains("SHA-256") || err.contains("校验")) return "插件包校验失败";
        // "imeout" matches both "Timeout" and "timeout".
        if (err.contains("SocketTimeout") || err.contains("imeout")) return "插件下载超时";
        if (err.contains("UnknownHost") || err.contains("Connect")
                || err.contains("Network")) return "插件下载失败";
        if (err.contains("清单")) return "未找到插件清单";
        // Any recorded error that matches none of the checks above gets this generic hint.
        return "插件加载失败";
    }

    /** Placeholder used while the plugin is unavailable: behaves like a disconnected device. */
    private static final class UnavailableDevice implements CRPBleDevice {
        @Override
        public CRPBleConnection connect() {
            return null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getMacAddress() {
            return null;
        }

        @Override
        public BluetoothDevice getBluetoothDevice() {
            return null;
        }
    }

    /**
     * Looked up on every call rather than cached, so a plugin that becomes available later is
     * used.
     */
    private Object delegate() {
        return BleRuntime.pluginClient(mContext);
    }
}
