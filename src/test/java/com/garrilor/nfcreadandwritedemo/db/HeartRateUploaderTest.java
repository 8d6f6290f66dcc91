/*
 * Tests HeartRateUploader against StubServer. Rows are seeded and imported through DataApi,
 * uploadAsync runs, and "health.list" is read back to see which rows are now marked synced. The
 * callback must run on the main looper, so the helper pumps that looper until the result arrives.
 */
package com.garrilor.nfcreadandwritedemo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garrilor.nfcreadandwritedemo.DataApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HeartRateUploaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server is started and set up for the app before each test, because every upload goes
        // to it.
        StubServer.start();
        StubServer.configureApp();
    }

    /** Runs uploadAsync and idles the main looper until the callback came; {count, message, on main}. */
    private Object[] upload() throws Exception {
        // The callback fills the slots; out[0] stays null until it has run.
        final Object[] out = new Object[3];
        new HeartRateUploader(app).uploadAsync(new HeartRateUploader.Callback() {
            @Override
            public void onResult(int uploadedCount, String message) {
                out[0] = uploadedCount;
                out[1] = message;
                out[2] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // The result is posted to the main looper, and Robolectric runs it only when that looper
        // is idled, so this polls every 20 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (out[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no callback", out[0] != null);
        // The callback must come on the main thread, not on the upload thread.
        assertEquals(Boolean.TRUE, out[2]);
        return out;
    }

    /** synced flag of every heart_rate row, keyed "id=synced", newest first. */
    private String syncedFlags() throws Exception {
        JSONArray rows = DataApi.call(app, "health.list", new JSONObject().put("table", "heart_rate"))
                .getJSONObject("data").getJSONObject("tables").getJSONArray("heart_rate");
        StringBuilder sb = new StringBuilder();
        // Only the synced value of each row is appended, so seven rows give a seven-digit string
        // such as "0000001".
        for (int i = 0; i < rows.length(); i++) {
            sb.append(rows.getJSONObject(i).getLong("synced"));
        }
        return sb.toString();
    }

    /** Seeded unsynced rows go up, the answered ids are marked, and a second run has nothing. */
    @Test
    public void uploadsUnsyncedAndMarksAnsweredIds() throws Exception {
        // test.seed leaves six unsynced heart_rate rows, as the six zeros in the error test show.
        assertTrue(DataApi.call(app, "test.seed", null).optBoolean("ok"));
        // An imported heart rate counts as synced already and must not be sent.
        DataApi.healthImport(app, new JSONArray().put(new JSONObject()
                .put("metric", "heart_rate").put("mac", "BB").put("ts", 1000L).put("value", 80)));
        // The imported row at ts 1000 is the oldest, so it comes last, already marked 1.
        assertEquals("0000001", syncedFlags());

        Object[] r = upload();
        // The count is six, the seeded rows only; the imported row is not sent again.
        assertEquals(6, r[0]);
        assertEquals("成功上传 6 条", r[1]);
        assertEquals("1111111", syncedFlags());

        // A second run finds nothing pending, so it reports 0 with the empty-queue message.
        r = upload();
        assertEquals(0, r[0]);
        assertEquals("无待同步数据", r[1]);
    }

    /** An HTTP error status reports -1 and leaves every row unsynced. */
    @Test
    public void httpErrorLeavesRowsUnsynced() throws Exception {
        assertTrue(DataApi.call(app, "test.seed", null).optBoolean("ok"));
        // SERVER_URL is a static field; pointing it at an unknown path makes the server answer
        // 404.
        HeartRateUploader.SERVER_URL = StubServer.BASE + "/health/api/heart-rate/missing";
        Object[] r = upload();
        // A failed upload reports -1 instead of a count, and no row is marked.
        assertEquals(-1, r[0]);
        assertTrue(String.valueOf(r[1]), String.valueOf(r[1]).contains("HTTP 404"));
        assertEquals("000000", syncedFlags());
    }
}
