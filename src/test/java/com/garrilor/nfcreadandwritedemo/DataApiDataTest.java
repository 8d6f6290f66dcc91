/*
 * Drives DataApi's JSON call interface and its bulk import methods against the Robolectric
 * application's storage. It covers the purchase, behavior and prePurchase add, list, update,
 * delete and clear calls, then test.seed, health.list, health.summary and test.clear. Every call
 * goes through DataApi.call or one of the import methods, and the ok helper turns any reply
 * without "ok": true into a failure that prints the whole reply. Rows whose caption or product
 * name starts with DataApi.TEST_PREFIX count as test rows: the clear calls remove only those, and
 * the tests check that the other rows stay.
 */
package com.garrilor.nfcreadandwritedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataApiDataTest {

    /**
     * Passed as the context to every DataApi call and import in this class.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes the call, asserts the reply's "ok" flag with the reply text as the failure message,
     * and returns the reply so the caller can read "count", "items" or "data".
     */
    private JSONObject ok(String api, JSONObject p) {
        JSONObject r = DataApi.call(app, api, p);
        assertTrue(r.toString(), r.optBoolean("ok"));
        return r;
    }

    /**
     * Builds a JSONObject from alternating key and value arguments, so o("limit", 10) gives
     * {"limit":10}. Keys must be Strings, and an odd argument count throws when kv[i + 1] runs
     * past the end.
     */
    private static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** purchase.* and behavior.*: add, list newest first, delete by rowid, clear only test rows. */
    @Test
    public void purchaseAndBehaviorCrud() throws Exception {
        // The same script runs for both stores, so purchase.* and behavior.* must agree on
        // aliases, ordering, counts and clear rules.
        for (String k : new String[]{"purchase", "behavior"}) {
            // This test row fills shop and brand so that the list below can check that both round
            // trip.
            ok(k + ".add", o("caption", DataApi.TEST_PREFIX + "a", "timestamp", 1000L, "shop", "店", "brand", "牌"));
            ok(k + ".add", o("caption", "real", "timestamp", 3000L));
            // The add without a caption still succeeds, and an add's "count" is the row total
            // after the insert: 3 here.
            assertEquals(3, ok(k + ".add", o("timestamp", 2000L)).getInt("count"));
            // Listing is newest first by timestamp: 3000 ("real"), then 2000 (default caption),
            // then 1000 (prefixed). So index 0 is "real" and index 2 is the row that carries shop
            // and brand.
            JSONArray items = ok(k + ".list", o("limit", 10)).getJSONArray("items");
            assertEquals(3, items.length());
            assertEquals("real", items.getJSONObject(0).getString("caption"));
            JSONObject oldest = items.getJSONObject(2);
            assertEquals("店", oldest.getString("shop"));
            assertEquals("牌", oldest.getString("brand"));
            // With limit 1 the reply's "count" is 1 although three rows exist, so a list's count
            // is the number of rows returned, not the table size.
            assertEquals(1, ok(k + ".list", o("limit", 1)).getInt("count"));

            // Deletes by the rowid read from the list; the count is the number of rows removed.
            assertEquals(1, ok(k + ".delete", o("rowid", oldest.getLong("rowid"))).getInt("count"));
            // A rowid that matches nothing removes 0 rows and still answers ok.
            assertEquals(0, ok(k + ".delete", o("rowid", 0)).getInt("count"));
            // the default caption carries the test prefix
            assertEquals(1, ok(k + ".clear", null).getInt("count"));
            // With the 1000 row deleted and the 2000 row cleared as a test row, only "real" is
            // left. A null params object is accepted.
            items = ok(k + ".list", null).getJSONArray("items");
            assertEquals(1, items.length());
            assertEquals("real", items.getJSONObject(0).getString("caption"));
        }
    }

    /** prePurchase.* round trip; update keeps the timestamp, clear keeps real rows. */
    @Test
    public void prePurchaseCrud() throws Exception {
        // The add reply carries the new row's id under data.id, which the update below targets.
        long id = ok("prePurchase.add", o("productName", DataApi.TEST_PREFIX + "灯", "expectedPrice", 9.5,
                "timestamp", 5000L, "category", "家居")).getJSONObject("data").getLong("id");
        ok("prePurchase.add", o("productName", "真实商品", "timestamp", 4000L));
        // The update sends no category, and the row then reads back category "" at the check
        // below, so an update replaces the editable fields instead of merging with the old values.
        JSONObject upd = ok("prePurchase.update", o("id", id, "productName", DataApi.TEST_PREFIX + "台灯",
                "expectedPrice", 12.0, "shop", "京东", "notes", "n"));
        assertEquals(1, upd.getInt("count"));

        // Newest first: the 5000 row comes before the 4000 "真实商品" row.
        JSONArray items = ok("prePurchase.list", null).getJSONArray("items");
        assertEquals(2, items.length());
        JSONObject first = items.getJSONObject(0);
        assertEquals(DataApi.TEST_PREFIX + "台灯", first.getString("productName"));
        assertEquals(5000L, first.getLong("timestamp"));
        assertEquals("", first.getString("category"));

        // The clear removes only the prefixed row. The real row then goes by an explicit delete on
        // its id, leaving an empty list.
        assertEquals(1, ok("prePurchase.clear", null).getInt("count"));
        items = ok("prePurchase.list", null).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(1, ok("prePurchase.delete", o("id", items.getJSONObject(0).getLong("id"))).getInt("count"));
        assertEquals(0, ok("prePurchase.list", null).getInt("count"));
    }

    /** test.seed (twice: idempotent), health.list / summary, test.clear keeping real rows, unknown API. */
    @Test
    public void seedHealthQueriesAndClear() throws Exception {
        // A non-test health row (mac "REAL", ts 7) is stored before seeding; it must survive both
        // seeds and test.clear.
        DataApi.healthImport(app, new JSONArray().put(o("metric", "stress_record", "mac", "REAL", "ts", 7L, "value", 50)));
        // Seeding twice: the second reply's replaced_health of 48 shows the first seed's 48 health
        // rows were swapped out, not doubled.
        ok("test.seed", null);
        JSONObject seed = ok("test.seed", null).getJSONObject("data");
        assertEquals(48, seed.getInt("health"));
        assertEquals(48, seed.getInt("replaced_health"));

        // The table name is matched regardless of case: "Blood_Oxygen_Record" comes back under the
        // key "blood_oxygen_record", and limit 4 caps the rows.
        JSONObject one = ok("health.list", o("table", "Blood_Oxygen_Record", "limit", 4)).getJSONObject("data");
        assertEquals(4, one.getInt("count"));
        assertEquals(1, one.getJSONObject("tables").length());
        JSONObject row = one.getJSONObject("tables").getJSONArray("blood_oxygen_record").getJSONObject(0);
        assertEquals(96, row.getInt("spo2"));
        // "all" returns every table: 48 seeded rows plus the real stress row make 49, spread over
        // 8 tables.
        JSONObject all = ok("health.list", o("table", "all")).getJSONObject("data");
        assertEquals(49, all.getInt("count"));
        assertEquals(8, all.getJSONObject("tables").length());
        // An unknown table name answers ok false with an error naming the problem, not an empty
        // result.
        JSONObject bad = DataApi.call(app, "health.list", o("table", "weight"));
        assertFalse(bad.optBoolean("ok"));
        assertTrue(bad.getString("error"), bad.getString("error").contains("未知健康表"));

        // The summary counts all 49 rows; stress_record's 7 includes the real row imported above.
        JSONObject sum = ok("health.summary", null).getJSONObject("data");
        assertEquals(49, sum.getInt("count"));
        assertEquals(7, sum.getJSONObject("counts").getInt("stress_record"));
        // latest_at for hrv_record equals the measured_at of the first blood oxygen row listed,
        // which ties the list's first row to the seed's newest timestamp.
        assertEquals(row.getLong("measured_at"), sum.getJSONObject("latest_at").getLong("hrv_record"));

        // test.clear reports per store what it removed: 48 health, 6 purchase and 5 prePurchase
        // rows. Only the real health row is left afterwards, and the behavior store ends empty.
        JSONObject cleared = ok("test.clear", null).getJSONObject("data");
        assertEquals(48, cleared.getInt("health"));
        assertEquals(6, cleared.getInt("purchase"));
        assertEquals(5, cleared.getInt("prePurchase"));
        assertEquals(1, ok("health.summary", null).getInt("count"));
        assertEquals(0, ok("behavior.list", null).getInt("count"));

        // The API name is trimmed before lookup, and the error quotes the trimmed name
        // "nope.call".
        JSONObject unknown = DataApi.call(app, "  nope.call ", null);
        assertFalse(unknown.optBoolean("ok"));
        assertTrue(unknown.getString("error").contains("未实现的接口: nope.call"));
    }

    /** The three content imports: alias keys, skip empty title / bad time / non-object, de-dup. */
    @Test
    public void momentAndPrePurchaseImports() throws Exception {
        // This pre-existing purchase row is the target of the first import item's duplicate check.
        ok("purchase.add", o("caption", "已有", "timestamp", 100L, "shop", "s"));
        // "title" and "occurredAt" serve as aliases for "caption" and "timestamp" in imports.
        JSONArray items = new JSONArray()
                .put(o("title", "已有", "occurredAt", 100L, "shop", "s"))   // existing row
                .put(o("caption", "新", "timestamp", 200L))
                .put(o("title", "新", "occurredAt", 200L))                   // same content in batch
                .put(o("title", "新", "occurredAt", 200L, "brand", "b"))     // other brand: new
                .put(o("title", "", "occurredAt", 300L))
                .put(o("title", "无时间"))
                .put("not an object");
        // Of 7 items, 2 are inserted: "新" without a brand and "新" with brand "b", so brand takes
        // part in the duplicate key. The 5 skipped are the match for the stored row, the in-batch
        // repeat of "新", the empty title, the missing time and the non-object. "count" is the
        // store total, 1 + 2 = 3.
        JSONObject r = DataApi.purchaseImport(app, items);
        assertEquals(7, r.getInt("received"));
        assertEquals(2, r.getInt("inserted"));
        assertEquals(5, r.getInt("skipped"));
        assertEquals(3, r.getInt("count"));
        // The behaviour file has no "已有" row, so only the in-batch rules apply there.
        assertEquals(3, DataApi.behaviorImport(app, items).getInt("inserted"));
        // In the behavior store nothing matches the first item, so it inserts 3 rows and the list
        // confirms 3.
        assertEquals(3, ok("behavior.list", null).getInt("count"));

        // This existing row matches the first import item, which reaches it through the occurredAt
        // alias.
        ok("prePurchase.add", o("productName", "耳机", "timestamp", 100L, "shop", "s"));
        JSONArray pre = new JSONArray()
                .put(o("productName", "耳机", "occurredAt", 100L, "shop", "s"))
                .put(o("productName", "耳机", "timestamp", 100L, "shop", "s", "webLink", "http://x"))
                .put(o("productName", "耳机", "timestamp", 100L, "shop", "s", "webLink", "http://x"))
                .put(o("productName", "", "timestamp", 100L))
                .put(o("productName", "表", "timestamp", 0L))
                .put(o("productName", "键盘", "timestamp", 50L, "expectedPrice", 299.0, "category", "数码"));
        // Of 6 items, 2 are inserted: the copy that adds webLink, so webLink is part of the key,
        // and "键盘". The 4 skipped are the match for the stored row, the repeated webLink copy, the
        // empty name and timestamp 0, which counts as no valid time.
        r = DataApi.prePurchaseImport(app, pre);
        assertEquals(6, r.getInt("received"));
        assertEquals(2, r.getInt("inserted"));
        assertEquals(4, r.getInt("skipped"));
        assertEquals(3, r.getInt("count"));
        // Newest first puts the two timestamp-100 rows ahead of the timestamp-50 keyboard row,
        // which is why index 2 holds it.
        JSONObject kb = ok("prePurchase.list", null).getJSONArray("items").getJSONObject(2);
        assertEquals("键盘", kb.getString("productName"));
        assertEquals(299.0, kb.getDouble("expectedPrice"), 0);
        assertEquals("数码", kb.getString("category"));
    }

    /** healthImport: per table and MAC de-dup on ts, unknown metric / bad ts skipped, extra columns. */
    @Test
    public void healthImportRules() throws Exception {
        // Metric names are matched regardless of case ("HEART_RATE" and "heart_rate" are one
        // table), and the duplicate key is the table plus mac plus ts.
        JSONArray items = new JSONArray()
                .put(o("metric", "HEART_RATE", "mac", "M1", "ts", 10L, "value", 71.6))
                .put(o("metric", "heart_rate", "mac", "M1", "ts", 10L, "value", 99))       // dup
                .put(o("metric", "heart_rate", "mac", "M2", "ts", 10L, "value", 60))       // other mac
                .put(o("metric", "blood_pressure_record", "mac", "M1", "ts", 10L, "value", 120,
                        "extra", o("dbp", 80)))
                .put(o("metric", "temperature_record", "ts", 11L, "mainValue", 36.6))
                .put(o("metric", "step_record", "ts", 12L, "value", 500, "extra", o("distance", 300)))
                .put(o("metric", "weight", "ts", 13L, "value", 70))
                .put(o("metric", "hrv_record", "ts", 0L, "value", 40))
                .put(3);
        // Of 9 items, 5 are inserted: heart rate for M1 and M2, blood pressure, temperature and
        // steps. The 4 skipped are the second M1 ts-10 heart rate, the unknown "weight" metric, ts
        // 0 and the bare number 3.
        JSONObject r = DataApi.healthImport(app, items);
        assertEquals(9, r.getInt("received"));
        assertEquals(5, r.getInt("inserted"));
        assertEquals(4, r.getInt("skipped"));
        // Already stored points are skipped on a second import too.
        assertEquals(0, DataApi.healthImport(app, items).getInt("inserted"));

        // A null params object lists every health table.
        JSONObject t = ok("health.list", null).getJSONObject("data").getJSONObject("tables");
        JSONArray hr = t.getJSONArray("heart_rate");
        assertEquals(2, hr.length());
        for (int i = 0; i < 2; i++) {
            JSONObject h = hr.getJSONObject(i);
            // M1 stores 72, so 71.6 is rounded into the integer heart_rate column, and the later
            // duplicate's 99 did not overwrite it. Imported rows are stored with synced = 1.
            assertEquals("M1".equals(h.getString("mac")) ? 72 : 60, h.getInt("heart_rate"));
            assertEquals(1, h.getInt("synced"));
        }
        JSONObject bp = t.getJSONArray("blood_pressure_record").getJSONObject(0);
        // "value" fills the table's main column (sbp here) and keys under "extra" fill the other
        // columns (dbp).
        assertEquals(120, bp.getInt("sbp"));
        assertEquals(80, bp.getInt("dbp"));
        JSONObject temp = t.getJSONArray("temperature_record").getJSONObject(0);
        // "mainValue" serves as an alias for "value" and fills the temperature column.
        assertEquals(36.6, temp.getDouble("temperature"), 1e-9);
        JSONObject st = t.getJSONArray("step_record").getJSONObject(0);
        assertEquals(500, st.getInt("steps"));
        assertEquals(300, st.getInt("distance"));
        // A column that neither "value" nor "extra" supplies is stored as SQL null.
        assertTrue(st.isNull("calories"));
    }
}
