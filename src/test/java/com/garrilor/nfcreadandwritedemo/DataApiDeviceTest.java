/*
 * Checks DataApi's device.* and test.* calls over the device store that test.seed fills. Before
 * each test, setUp resets the HimDeviceDB store, so every count below comes from the seed alone.
 * The call helper asserts that each reply echoes the requested api name, and ok additionally
 * requires "ok": true.
 */
package com.garrilor.nfcreadandwritedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garrilor.nfcreadandwritedemo.db.HimDeviceBridgeTest;
import com.garrilor.nfcreadandwritedemo.db.HimDeviceDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DataApi's device.* and test.* calls over the seeded devices. */
@RunWith(RobolectricTestRunner.class)
public class DataApiDeviceTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the context is taken, so the store is empty when the first call
        // opens it.
        HimDeviceBridgeTest.resetHimDeviceDb();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Params are given as JSON text and parsed here; null passes null through to DataApi.
     */
    private JSONObject call(String api, String params) throws Exception {
        JSONObject r = DataApi.call(ctx, api, params == null ? null : new JSONObject(params));
        assertEquals(r.toString(), api, r.getString("api"));
        return r;
    }

    private JSONObject ok(String api, String params) throws Exception {
        JSONObject r = call(api, params);
        assertTrue(r.toString(), r.getBoolean("ok"));
        return r;
    }

    @Test
    public void deviceCallsAnswerFromSeededStore() throws Exception {
        // The first seed's devices and points are the ones the second seed must replace.
        ok("test.seed", null);
        // a second seed replaces the first one's test devices and points
        Thread.sleep(5);
        // After the second seed the totals are still 9 devices, 9 metrics and 24 points each
        // (216), so a reseed replaces the earlier data rather than adding to it.
        JSONObject seed = ok("test.seed", null).getJSONObject("data");
        assertEquals(9, seed.getInt("devices"));
        assertEquals(9, seed.getInt("metrics"));
        assertEquals(9 * 24, seed.getInt("points"));

        JSONArray codes = ok("device.codes", null).getJSONArray("items");
        assertEquals(9, codes.length());
        // Codes come back in a fixed order, with the ninth mapped to the v_device_climate view.
        assertEquals("v_device_climate", codes.getJSONObject(8).getString("view"));

        JSONArray list = ok("device.list", null).getJSONArray("items");
        assertEquals(9, list.length());
        assertEquals("fridge", list.getJSONObject(3).getString("code"));
        assertEquals("temp", list.getJSONObject(3).getJSONArray("metrics").getJSONObject(0).getString("key"));
        // Filtering by ownerId 5 matches none of the seeded devices.
        assertEquals(0, ok("device.list", "{\"ownerId\":5}").getInt("count"));

        JSONArray metrics = ok("device.metrics", "{\"deviceId\":900002}").getJSONArray("items");
        assertEquals("kWh", metrics.getJSONObject(0).getString("unit"));

        // Without a metric, history picks the device's metric ("temp" for the fridge) and returns
        // all 24 points. The last value is checked within a tolerance of 0.8.
        JSONObject hist = ok("device.history", "{\"deviceId\":900004}").getJSONObject("data");
        assertEquals("temp", hist.getString("metric"));
        assertEquals(24, hist.getInt("count"));
        assertEquals(4.2, hist.getJSONArray("points").getJSONObject(23).getDouble("v"), 0.8);

        // The code is matched regardless of case ("LOCK" answers as "lock"), and limit 5 caps the
        // rows; each row carries device name, room, metric and value.
        JSONObject lock = ok("device.byCode", "{\"code\":\"LOCK\",\"limit\":5}").getJSONObject("data");
        assertEquals("lock", lock.getString("code"));
        assertEquals(5, lock.getInt("count"));
        JSONObject row = lock.getJSONArray("items").getJSONObject(0);
        assertEquals(DataApi.TEST_PREFIX + "入户门锁", row.getString("deviceName"));
        assertEquals("玄关", row.getString("room"));
        assertEquals("locked", row.getString("metric"));
        assertEquals(0.0, row.getDouble("v"), 0);

        // An unknown code fails with an error naming the code and listing HimDeviceDB.CODES joined
        // by commas.
        JSONObject unknown = call("device.byCode", "{\"code\":\"toaster\"}");
        assertFalse(unknown.getBoolean("ok"));
        assertTrue(unknown.getString("error"), unknown.getString("error").contains("toaster")
                && unknown.getString("error").contains(android.text.TextUtils.join(",", HimDeviceDB.CODES)));

        // The summary totals the 216 points over 9 devices, with per-code point counts under
        // "byCode".
        JSONObject sum = ok("device.summary", null).getJSONObject("data");
        assertEquals(9 * 24, sum.getInt("count"));
        assertEquals(9, sum.getInt("devices"));
        assertEquals(24, sum.getJSONObject("byCode").getJSONObject("gas_meter").getInt("points"));

        // runAll reports 8 passing checks and none failed over the seeded store.
        JSONObject all = ok("test.runAll", null).getJSONObject("data");
        assertEquals(all.toString(), 8, all.getInt("ok"));
        assertEquals(0, all.getInt("failed"));

        // test.clear removes the seeded devices and their points, so summary and list both drop to
        // 0.
        JSONObject cleared = ok("test.clear", null).getJSONObject("data");
        assertEquals(9, cleared.getInt("devices"));
        assertEquals(9 * 24, cleared.getInt("points"));
        assertEquals(0, ok("device.summary", null).getInt("count"));
        assertEquals(0, ok("device.list", null).getInt("count"));
    }
}
