package com.garrilor.bleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrilor.bleapi.conn.CRPBleDevice;
import com.garrilor.nfcreadandwritedemo.NfcApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The client's status while the plugin can't be had, then after a retry once it can. Its own
 * instrumentation config gives this class a sandbox of its own, so the BLE runtime boots anew here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrilor.bleapi.internal")
public class CRPBleClientStatusTest {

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
    public void statusHintAndPlaceholderUntilARetryLoadsThePlugin() throws Exception {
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

        // the server has the plugin again: the next call through the client retries the load
        System.setProperty("plugin.apk", APK);
        awaitLoadEnd(client);
        client.cancelScan();
        awaitLoadEnd(client);
        assertTrue(client.getPluginError(), client.isReady());
        assertEquals(100, client.getPluginProgress());
        assertNull(client.getPluginErrorBrief());
    }
}
