/*
 * Robolectric tests that drive ExportUtil.exportAndShare on rows put in through DataApi and read
 * back the CSV it shares. Every export goes through exportShared, which checks the chooser and
 * SEND intents and the content URI, reads the cached file, strips the UTF-8 BOM and splits it into
 * lines. The first test seeds fixture rows with test.seed and compares headers, row counts, field
 * formats and order for each metric and range. The second test first checks that exports with no
 * rows return false, then imports rows on the edges of the week window. The @Before step clears
 * FileProvider's static root cache before each test.
 */
package com.garrilor.nfcreadandwritedemo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.garrilor.nfcreadandwritedemo.DataApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExportUtilTest {

    /**
     * Robolectric's application for the current test; it is the context passed to ExportUtil and
     * DataApi and owns the cache folder the exports land in.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider caches its roots per authority; each Robolectric test has a new cache folder. */
    @Before
    public void forgetProviderRoots() throws Exception {
        // The field is private and static, so reflection is needed; emptying the map makes
        // FileProvider rebuild its roots from this test's cache folder, which the "/cache/" path
        // check in exportShared depends on.
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /** Starts of today and of the week window ExportUtil documents: [today-6d 00:00, tomorrow 00:00). */
    private static long midnight(int addDays) {
        // Uses the default time zone, so the result is local midnight; the offset is applied after
        // zeroing the time, e.g. midnight(-6) is 00:00 six days ago and midnight(1) is 00:00
        // tomorrow, with Calendar rolling over month ends.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTimeInMillis();
    }

    /** Exports, checks the chooser and its content:// URI, and returns the CSV lines (BOM checked). */
    private List<String> exportShared(String metric, String range) throws Exception {
        // The metric/range message names the combination that failed when the export returns
        // false.
        assertTrue(metric + "/" + range, ExportUtil.exportAndShare(app, metric, range));
        // getNextStartedActivity removes the recorded intent, so each export's chooser is consumed
        // here and cannot be seen by a later check.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real SEND intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        // Without the read grant the app picked in the chooser could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.garrilor.nfcreadandwritedemo.fileprovider", uri.getAuthority());
        // The URI's last segment is the file name, looked up directly in the cache folder; the
        // next two checks tie that name to the metric and to the provider's "/cache/" path.
        File file = new File(app.getCacheDir(), uri.getLastPathSegment());
        assertTrue(file.getName(), file.getName().startsWith("export_" + metric + "_"));
        assertEquals("/cache/" + file.getName(), uri.getPath());
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The file must start with the three UTF-8 BOM bytes; the text is decoded from offset 3 so
        // the header line compares without them.
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(bytes, 3));
        String csv = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        // String.split drops trailing empty strings, so a final newline adds no line; index 0 is
        // the header and every later index is a data row.
        return new ArrayList<>(Arrays.asList(csv.split("\n")));
    }

    /** test.seed, then every metric over week / all / today: header and rows as documented. */
    @Test
    public void exportsEverySeededMetricOverEachRange() throws Exception {
        // DataApi.call returns a JSON result whose "ok" flag must be true before any export is
        // checked.
        JSONObject seed = DataApi.call(app, "test.seed", null);
        assertTrue(seed.toString(), seed.optBoolean("ok"));
        // Seeded rows sit at now - i h (i = 0..5): all and week hold 6, today those since midnight.
        JSONArray hr = DataApi.call(app, "health.list", new JSONObject().put("table", "heart_rate"))
                .getJSONObject("data").getJSONObject("tables").getJSONArray("heart_rate");
        // Counts seeded heart-rate rows at or after local midnight; e.g. run at 03:30, rows at
        // 03:30, 02:30, 01:30 and 00:30 count, giving 4, while at 10:00 all 6 do.
        int today = 0;
        for (int i = 0; i < hr.length(); i++) {
            if (hr.getJSONObject(i).getLong("measured_at") >= midnight(0)) today++;
        }
        // Each pair is a metric passed to the export and the header line its CSV must begin with.
        String[][] headers = {
                {"heart_rate", "id,mac,heart_rate,measured_at"},
                {"spo2", "id,mac,spo2,measured_at"},
                {"sleep", "id,mac,total_time,restful_time,light_time,sober_time,rem_time,measured_at"},
                {"steps", "id,mac,steps,calories,distance,measured_at"},
                {"stress", "id,mac,stress,measured_at"},
                {"all", "metric,id,mac,value,extra,measured_at"}};
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (String range : new String[]{"week", "all", "today"}) {
            // The today count taken from heart_rate is used for every metric, so the test relies
            // on each metric being seeded at the same times.
            int rows = "today".equals(range) ? today : 6;
            for (String[] h : headers) {
                List<String> lines = exportShared(h[0], range);
                assertEquals(h[1], lines.get(0));
                // The combined "all" export holds eight record types per seeded time, so the week
                // range gives 8 × 6 = 48 data lines; size() - 1 leaves out the header.
                assertEquals(h[0] + "/" + range, ("all".equals(h[0]) ? 8 : 1) * rows, lines.size() - 1);
            }
        }
        // Newest first, each field from its column.
        List<String> lines = exportShared("heart_rate", "all");
        // Index 0 of the health.list result is taken as the newest row, matching the newest-first
        // order of the export.
        JSONObject newest = hr.getJSONObject(0);
        // The expected line is id, device mac, value and the time formatted in the local zone, the
        // same format the export uses.
        assertEquals(newest.getLong("id") + ",TEST-UNIT-01," + newest.getLong("heart_rate") + ","
                + sdf.format(newest.getLong("measured_at")), lines.get(1));
        for (int i = 2; i < lines.size(); i++) {
            String a = lines.get(i - 1), b = lines.get(i);
            // The part from the last comma is the timestamp; "yyyy-MM-dd HH:mm:ss" sorts as text
            // in time order, so a strictly greater value means strictly newest-first with no equal
            // times.
            assertTrue(a + " / " + b, a.substring(a.lastIndexOf(',')).compareTo(b.substring(b.lastIndexOf(','))) > 0);
        }
        // Every record type's fields in the combined export (the seeded rows with id 1 are the newest).
        List<String> all = exportShared("all", "all");
        // Each line has metric, id, mac, value, the extra column and a trailing comma; extra
        // fields are key=value pairs joined by semicolons, and an empty extra gives ",," before
        // the time appended below.
        for (String l : new String[]{"spo2,1,TEST-UNIT-01,96,,", "stress,1,TEST-UNIT-01,38,,",
                "blood_pressure,1,TEST-UNIT-01,118/76,,", "hrv,1,TEST-UNIT-01,42,,", "temperature,1,TEST-UNIT-01,36.3,,",
                "sleep,1,TEST-UNIT-01,420,restful=105;light=215;sober=30;rem=70,",
                "steps,1,TEST-UNIT-01,3000,cal=120;dist=2100,"}) {
            // contains compares whole lines, so the time must match the newest heart-rate row
            // exactly.
            assertTrue(l, all.contains(l + sdf.format(newest.getLong("measured_at"))));
        }
    }

    /** No rows: false and nothing shared. The SQL windows are half-open [from, to). */
    @Test
    public void emptyMetricFailsAndWindowIsHalfOpen() throws Exception {
        // Nothing has been seeded in this test, so every export finds no rows.
        for (String m : new String[]{"heart_rate", "spo2", "stress", "all"}) {
            assertFalse(m, ExportUtil.exportAndShare(app, m, "all"));
        }
        // A null intent shows the failed exports started no chooser.
        assertNull(shadowOf(app).getNextStartedActivity());

        // from is the first instant of the week window and to its exclusive end, tomorrow 00:00.
        long from = midnight(-6), to = midnight(1);
        JSONArray items = new JSONArray();
        // Imports use the record names blood_oxygen_record and stress_record, which are exported
        // under spo2 and stress in the loop below.
        for (String metric : new String[]{"heart_rate", "blood_oxygen_record", "stress_record"}) {
            // One millisecond before the window, its first instant and its exclusive end: only the
            // middle one may be exported.
            for (long ts : new long[]{from - 1, from, to}) {
                items.put(new JSONObject().put("metric", metric).put("mac", "AA").put("ts", ts).put("value", 70));
            }
        }
        // 3 metrics × 3 timestamps gives the 9 inserted rows.
        assertEquals(9, DataApi.healthImport(app, items).getInt("inserted"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (String m : new String[]{"heart_rate", "spo2", "stress"}) {
            List<String> lines = exportShared(m, "week");
            // Exactly the header and one row, so neither edge value outside the window was
            // included.
            assertEquals(m, 2, lines.size());
            // The row must carry the imported mac and value and the time of from; the id is not
            // checked.
            assertTrue(lines.get(1), lines.get(1).endsWith(",AA,70," + sdf.format(from)));
        }
        // Only the row at `from` (six days ago) is in the week; none is today.
        assertFalse(ExportUtil.exportAndShare(app, "heart_rate", "today"));
        // A failed export also starts no chooser.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
