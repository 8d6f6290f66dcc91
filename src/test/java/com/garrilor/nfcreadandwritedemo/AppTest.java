/*
 * Robolectric test of the App activity's scan-and-pair flow against the stub server. It checks
 * that rows are de-duplicated and updated, that the first pairing stores a 16-byte key in shared
 * preferences and hands the connection to NfcApp, and that a second launch closes that connection,
 * rescans and reuses the stored key. pumpUntil advances the main looper's clock while sleeping in
 * real time, so background work and posted UI updates both progress.
 */
package com.garrilor.nfcreadandwritedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrilor.bleapi.scan.bean.CRPScanDevice;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @BeforeClass
    public static void server() throws Exception {
        // before NfcApp boots, so its BLE runtime finds the plugin host
        StubServer.start();
    }

    @Before
    public void bluetoothOnAndPermitted() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the adapter enabled before each test, so scanning is not
        // blocked.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    static void pumpUntil(Activity a, String what, int seconds, BooleanSupplier cond) throws InterruptedException {
        // counted in real sleeps: the host's clock is Robolectric's and moves with idleFor
        for (int i = 0; !cond.getAsBoolean(); i++) {
            // Bounded by iterations of about 20 ms real time each, e.g. 90 seconds gives 4500
            // rounds; the failure shows the status text.
            if (i > seconds * 50) {
                fail("timed out waiting for " + what + ", status: "
                        + ((TextView) a.findViewById(R.id.tv_hr_status)).getText());
            }
            // Advances Robolectric's main-looper clock by 50 ms, running every task due in that
            // span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real time for background threads such as the plugin load and the stub server.
            Thread.sleep(20);
        }
    }

    private static View row(ListView lv, int i) {
        // Asks the adapter for a new view with no recycled one, so it reflects the adapter's
        // current data.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String savedKey(String mac) {
        // Null when no key has been stored for this MAC.
        return RuntimeEnvironment.getApplication().getSharedPreferences("crp_bond", Context.MODE_PRIVATE)
                .getString("bond_key_" + mac, null);
    }

    /**
     * The list fills with the watches once each, a repeat sighting shows its new RSSI, a tap pairs
     * with a new key and hands the connection to NfcApp; next time "back to list" rescans and the
     * same watch pairs with the saved key.
     */
    @Test
    public void pairsPickedWatchThenReusesItsKey() throws Exception {
        ActivityController<App> first = Robolectric.buildActivity(App.class).setup();
        App a = first.get();
        ListView lv = a.findViewById(R.id.lv_devices);
        // The longest budget, since the first launch may also wait for the plugin to load.
        pumpUntil(a, "watches listed", 90, () -> lv.getAdapter().getCount() == 3);
        String rssi = text(row(lv, 0), R.id.tv_device_rssi);
        // A changed RSSI on row 0 with the count still 3 shows that a repeat sighting updates its
        // row rather than adding one.
        pumpUntil(a, "row 0 RSSI updated", 5, () -> !text(row(lv, 0), R.id.tv_device_rssi).equals(rssi));
        assertEquals("one row per watch", 3, lv.getAdapter().getCount());
        Set<String> macs = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            View r = row(lv, i);
            macs.add(text(r, R.id.tv_device_mac));
            // e.g. "-67 dBm".
            assertTrue(text(r, R.id.tv_device_rssi), text(r, R.id.tv_device_rssi).matches("-\\d+ dBm"));
            assertEquals("未配对", text(r, R.id.tv_device_bond));
            assertTrue(text(r, R.id.tv_device_name).startsWith("Watch-"));
        }
        // Three distinct MACs confirm one row per watch.
        assertEquals(3, macs.size());

        CRPScanDevice picked = (CRPScanDevice) lv.getAdapter().getItem(0);
        String mac = picked.getDevice().getAddress();
        String name = picked.getName();
        lv.performItemClick(row(lv, 0), 0, 0);
        // Pairing is done once the activity finishes itself with a result.
        pumpUntil(a, "paired", 20, a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        NfcApp nfc = NfcApp.getInstance();
        assertNotNull(nfc.getActiveConnection());
        assertEquals(mac, nfc.getDeviceMac());
        assertEquals(name, nfc.getDeviceName());
        String key = savedKey(mac);
        // The key is stored as Base64 without line breaks and decodes to 16 bytes.
        assertEquals(16, Base64.decode(key, Base64.NO_WRAP).length);
        // The first activity is torn down before the second launch.
        first.pause().stop().destroy();

        ActivityController<App> second = Robolectric.buildActivity(App.class).setup();
        App b = second.get();
        // Checked right after setup, so closing the held connection happens during startup.
        assertNull("the held connection is closed before scanning", nfc.getActiveConnection());
        ListView lv2 = b.findViewById(R.id.lv_devices);
        pumpUntil(b, "watches listed again", 20, () -> lv2.getAdapter().getCount() == 3);
        // Tapping a row here opens the heart panel instead of pairing; the assertions below depend
        // on that.
        lv2.performItemClick(row(lv2, 1), 1, 1);
        assertEquals(View.VISIBLE, b.findViewById(R.id.panel_heart).getVisibility());
        b.findViewById(R.id.btn_back_list).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.panel_scan).getVisibility());
        // Going back empties the list at once, before any rescan.
        assertEquals(0, lv2.getAdapter().getCount());
        pumpUntil(b, "rescanned", 20, () -> lv2.getAdapter().getCount() == 3);
        // Row order may differ between scans, so the watch paired earlier is found by its MAC.
        int pos = -1;
        for (int i = 0; i < 3; i++) {
            if (mac.equals(text(row(lv2, i), R.id.tv_device_mac))) pos = i;
        }
        lv2.performItemClick(row(lv2, pos), pos, pos);
        pumpUntil(b, "paired again", 20, b::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        // a new key would have been confirmed on the watch and saved in place of this one
        assertEquals(key, savedKey(mac));
        assertEquals(mac, nfc.getDeviceMac());
        // Tears down the second activity after its pairing is checked.
        second.pause().stop().destroy();
    }
}
