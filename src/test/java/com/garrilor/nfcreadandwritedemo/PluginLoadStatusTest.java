package com.garrilor.nfcreadandwritedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.garrilor.bleapi.CRPBleClient;
import com.garrilor.bleapi.conn.CRPBleDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The BLE client's status and the pairing screen while the plugin can't be had, then after a
 * rescan once it can. Its own instrumentation config gives this class a sandbox of its own, so the
 * BLE runtime boots anew here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrilor.bleapi.internal")
public class PluginLoadStatusTest {

    private static final String APK = System.getProperty("plugin.apk");

    @BeforeClass
    public static void pluginMissingOnServer() throws Exception {
        StubServer.start();
        System.setProperty("plugin.apk", APK + ".missing");
    }

    @AfterClass
    public static void pluginBack() {
        System.setProperty("plugin.apk", APK);
    }

    private static void awaitLoadEnd(CRPBleClient client) throws InterruptedException {
        for (int i = 0; client.isPluginLoading(); i++) {
            if (i > 600) fail("plugin still loading");
            Thread.sleep(100);
        }
    }

    @Test
    public void failureExplainedUntilARescanWaitsForThePlugin() throws Exception {
        CRPBleClient client = NfcApp.getInstance().getBleClient();
        awaitLoadEnd(client);
        assertFalse(client.isReady());
        assertTrue(client.getPluginError(), client.getPluginError().contains("HTTP 404"));
        assertEquals("插件下载地址不存在（HTTP 404）", client.getPluginErrorBrief());

        // while no plugin is loaded: a placeholder device, and scanning reports failure
        CRPBleDevice device = client.getBleDevice("C4:7C:8D:6A:10:01");
        assertNull(device.connect());
        assertFalse(device.isConnected());
        assertNull(device.getMacAddress());
        awaitLoadEnd(client);
        assertFalse(client.scanDevice(null, 1000));

        // the screen explains the failure
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        App app = Robolectric.buildActivity(App.class).setup().get();
        TextView status = app.findViewById(R.id.tv_hr_status);
        AppTest.pumpUntil(app, "the failure", 30, () -> status.getText().toString().endsWith("重试"));
        assertEquals("蓝牙模块插件下载地址不存在（HTTP 404），请点“重新扫描”重试", status.getText().toString());

        // the server has the plugin again: a rescan retries the load, waits for it, then scans
        System.setProperty("plugin.apk", APK);
        app.findViewById(R.id.btn_rescan).performClick();
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("蓝牙模块加载中"));
        AppTest.pumpUntil(app, "the scan", 30, () -> status.getText().toString().startsWith("正在扫描手表"));
        assertTrue(client.isReady());
        assertEquals(100, client.getPluginProgress());
        assertNull(client.getPluginErrorBrief());
    }
}
