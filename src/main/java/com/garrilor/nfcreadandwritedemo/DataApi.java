package com.garrilor.nfcreadandwritedemo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.garrilor.nfcreadandwritedemo.db.HeartRateDbHelper;
import com.garrilor.nfcreadandwritedemo.db.HimDeviceDB;
import com.garrilor.nfcreadandwritedemo.db.PrePurchaseDB;
import com.garrilor.nfcreadandwritedemo.db.PurchaseDB;
import com.garrilor.nfcreadandwritedemo.db.TimeCapsuleDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外数据接口集合：消费数据 / 行为记录 / 预消费（增删改查与导入）、
 * 健康数据（查询/概览/导入）、设备（目录·指标·历史·按类型）、测试数据管理、接口自测。
 */
public final class DataApi {

    private static final String TAG = "DataApi";
    private static final int DEFAULT_LIMIT = 200;
    private static final int MAX_LIMIT = 2000;

    /** 测试数据统一标记前缀：写入 caption / productName / 设备名，便于识别与按前缀清理 */
    public static final String TEST_PREFIX = "[测试] ";
    public static final String TEST_MAC = "TEST-UNIT-01";
    public static final long TEST_DEVICE_ID_BASE = 900001L;
    public static final String[] HEALTH_TABLES = {
            "heart_rate", "step_record", "sleep_record", "blood_oxygen_record",
            "blood_pressure_record", "stress_record", "hrv_record", "temperature_record"
    };

    private DataApi() {
    }

    /** 接口执行体，由 exec 包装调用 */
    public interface ApiCall {
        Object run() throws Exception;
    }

    /** 受检调用：失败不抛出，把错误写进返回对象，便于逐条核验 */
    public static JSONObject exec(String api, String label, ApiCall call) {
        JSONObject r = new JSONObject();
        long t0 = System.currentTimeMillis();
        try {
            r.put("api", api);
            r.put("label", label);
            Object data = call.run();
            r.put("ok", true);
            if (data instanceof JSONArray) {
                JSONArray arr = (JSONArray) data;
                r.put("count", arr.length());
                r.put("items", arr);
            } else if (data instanceof JSONObject) {
                JSONObject obj = (JSONObject) data;
                r.put("count", obj.optInt("count", -1));
                r.put("data", obj);
            } else if (data != null) {
                r.put("value", data);
                r.put("count", data instanceof Number ? ((Number) data).intValue() : -1);
            }
        } catch (Throwable t) {
            Log.e(TAG, api + " 执行失败", t);
            try {
                r.put("ok", false);
                r.put("error", t.getClass().getSimpleName() + ": " + t.getMessage());
            } catch (JSONException ignore) {
            }
        }
        try {
            r.put("ms", System.currentTimeMillis() - t0);
        } catch (JSONException ignore) {
        }
        return r;
    }

    /** 统一入口：按接口名分发（消费/行为/预消费/健康/设备/测试/自测），返回 {ok,count,items 或 data} 结构。 */
    public static JSONObject call(final Context context, String api, final JSONObject p) {
        final Context ctx = app(context);
        final JSONObject params = p == null ? new JSONObject() : p;
        final String a = api == null ? "" : api.trim();

        if ("purchase.list".equals(a)) {
            return exec(a, "消费数据 · 查询", new ApiCall() {
                public Object run() throws Exception {
                    return purchaseList(ctx, params.optInt("limit", DEFAULT_LIMIT));
                }
            });
        }
        if ("purchase.add".equals(a)) {
            return exec(a, "消费数据 · 新增", new ApiCall() {
                public Object run() throws Exception {
                    return purchaseAdd(ctx, params);
                }
            });
        }
        if ("purchase.delete".equals(a)) {
            return exec(a, "消费数据 · 删除", new ApiCall() {
                public Object run() throws Exception {
                    return purchaseDelete(ctx, params.optLong("rowid", 0));
                }
            });
        }
        if ("purchase.clear".equals(a)) {
            return exec(a, "消费数据 · 清空测试记录", new ApiCall() {
                public Object run() throws Exception {
                    return purchaseClearTest(ctx);
                }
            });
        }
        if ("behavior.list".equals(a)) {
            return exec(a, "消费行为 · 查询", new ApiCall() {
                public Object run() throws Exception {
                    return behaviorList(ctx, params.optInt("limit", DEFAULT_LIMIT));
                }
            });
        }
        if ("behavior.add".equals(a)) {
            return exec(a, "消费行为 · 新增", new ApiCall() {
                public Object run() throws Exception {
                    return behaviorAdd(ctx, params);
                }
            });
        }
        if ("behavior.delete".equals(a)) {
            return exec(a, "消费行为 · 删除", new ApiCall() {
                public Object run() throws Exception {
                    return behaviorDelete(ctx, params.optLong("rowid", 0));
                }
            });
        }
        if ("behavior.clear".equals(a)) {
            return exec(a, "消费行为 · 清空测试记录", new ApiCall() {
                public Object run() throws Exception {
                    return behaviorClearTest(ctx);
                }
            });
        }
        if ("prePurchase.list".equals(a)) {
            return exec(a, "预消费 · 查询", new ApiCall() {
                public Object run() throws Exception {
                    return prePurchaseList(ctx);
                }
            });
        }
        if ("prePurchase.add".equals(a)) {
            return exec(a, "预消费 · 新增", new ApiCall() {
                public Object run() throws Exception {
                    return prePurchaseAdd(ctx, params);
                }
            });
        }
        if ("prePurchase.update".equals(a)) {
            return exec(a, "预消费 · 修改", new ApiCall() {
                public Object run() throws Exception {
                    return prePurchaseUpdate(ctx, params);
                }
            });
        }
        if ("prePurchase.delete".equals(a)) {
            return exec(a, "预消费 · 删除", new ApiCall() {
                public Object run() throws Exception {
                    return prePurchaseDelete(ctx, params.optLong("id", 0));
                }
            });
        }
        if ("prePurchase.clear".equals(a)) {
            return exec(a, "预消费 · 清空测试记录", new ApiCall() {
                public Object run() throws Exception {
                    return prePurchaseClearTest(ctx);
                }
            });
        }
        if ("health.list".equals(a)) {
            return exec(a, "健康数据 · 查询", new ApiCall() {
                public Object run() throws Exception {
                    return healthList(ctx, params.optString("table", ""), params.optInt("limit", DEFAULT_LIMIT));
                }
            });
        }
        if ("health.summary".equals(a)) {
            return exec(a, "健康数据 · 概览", new ApiCall() {
                public Object run() throws Exception {
                    return healthSummary(ctx);
                }
            });
        }
        if ("device.codes".equals(a)) {
            return exec(a, "设备 · 9 大类型", new ApiCall() {
                public Object run() throws Exception {
                    return deviceCodes();
                }
            });
        }
        if ("device.list".equals(a)) {
            return exec(a, "设备 · 目录", new ApiCall() {
                public Object run() throws Exception {
                    return deviceList(ctx, params.optLong("ownerId", 0));
                }
            });
        }
        if ("device.metrics".equals(a)) {
            return exec(a, "设备 · 指标定义", new ApiCall() {
                public Object run() throws Exception {
                    return deviceMetrics(ctx, params.optLong("deviceId", 0));
                }
            });
        }
        if ("device.history".equals(a)) {
            return exec(a, "设备 · 历史曲线", new ApiCall() {
                public Object run() throws Exception {
                    return deviceHistory(ctx, params.optLong("deviceId", 0), params.optString("metric", ""),
                            params.optString("range", "24h"));
                }
            });
        }
        if ("device.byCode".equals(a)) {
            return exec(a, "设备 · 按类型取数", new ApiCall() {
                public Object run() throws Exception {
                    return deviceByCode(ctx, params.optString("code", ""), params.optInt("limit", DEFAULT_LIMIT));
                }
            });
        }
        if ("device.summary".equals(a)) {
            return exec(a, "设备 · 9 类汇总", new ApiCall() {
                public Object run() throws Exception {
                    return deviceSummary(ctx);
                }
            });
        }
        if ("test.seed".equals(a)) {
            return exec(a, "测试数据 · 生成", new ApiCall() {
                public Object run() throws Exception {
                    return seedTestData(ctx);
                }
            });
        }
        if ("test.clear".equals(a)) {
            return exec(a, "测试数据 · 清理", new ApiCall() {
                public Object run() throws Exception {
                    return clearTestData(ctx);
                }
            });
        }
        if ("test.runAll".equals(a)) {
            return exec(a, "接口自测 · 全量", new ApiCall() {
                public Object run() throws Exception {
                    return runAll(ctx);
                }
            });
        }
        return exec(a, "未知接口", new ApiCall() {
            public Object run() throws Exception {
                throw new IllegalArgumentException("未实现的接口: " + a);
            }
        });
    }

    // ------------------------------------------------------ 消费数据 / 行为记录

    public static JSONArray purchaseList(Context context, int limit) throws Exception {
        PurchaseDB db = new PurchaseDB(app(context));
        try {
            SQLiteDatabase rdb = db.getWritableDatabase();
            ensureMomentTable(rdb);
            return readMoments(rdb, limit);
        } finally {
            db.close();
        }
    }

    public static JSONObject purchaseAdd(Context context, JSONObject p) throws Exception {
        PurchaseDB db = new PurchaseDB(app(context));
        try {
            JSONObject r = new JSONObject();
            db.addRecord(
                    p.optString("webLink", ""),
                    p.optString("snapshotUrl", ""),
                    p.optString("caption", TEST_PREFIX + "测试消费记录"),
                    p.optLong("timestamp", System.currentTimeMillis()),
                    p.optString("brand", ""),
                    p.optString("shop", ""));
            r.put("count", db.count());
            return r;
        } finally {
            db.close();
        }
    }

    public static JSONObject purchaseDelete(Context context, long rowid) throws Exception {
        PurchaseDB db = new PurchaseDB(app(context));
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ensureMomentTable(wdb);
            int n = rowid > 0 ? wdb.delete("memorableMoments", "rowid=?", new String[]{String.valueOf(rowid)}) : 0;
            JSONObject r = new JSONObject();
            r.put("count", n);
            r.put("deleted", n);
            return r;
        } finally {
            db.close();
        }
    }

    public static JSONObject purchaseClearTest(Context context) throws Exception {
        PurchaseDB db = new PurchaseDB(app(context));
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ensureMomentTable(wdb);
            int n = wdb.delete("memorableMoments", "caption LIKE ?", new String[]{TEST_PREFIX + "%"});
            JSONObject r = new JSONObject();
            r.put("count", n);
            r.put("deleted", n);
            return r;
        } finally {
            db.close();
        }
    }

    public static JSONArray behaviorList(Context context, int limit) throws Exception {
        TimeCapsuleDB db = new TimeCapsuleDB(app(context));
        try {
            SQLiteDatabase rdb = db.getWritableDatabase();
            ensureMomentTable(rdb);
            return readMoments(rdb, limit);
        } finally {
            db.close();
        }
    }

    public static JSONObject behaviorAdd(Context context, JSONObject p) throws Exception {
        TimeCapsuleDB db = new TimeCapsuleDB(app(context));
        try {
            JSONObject r = new JSONObject();
            db.addRecord(
                    p.optString("webLink", ""),
                    p.optString("snapshotUrl", ""),
                    p.optString("caption", TEST_PREFIX + "测试浏览记录"),
                    p.optLong("timestamp", System.currentTimeMillis()),
                    p.optString("brand", ""),
                    p.optString("shop", ""));
            r.put("count", db.count());
            return r;
        } finally {
            db.close();
        }
    }

    public static JSONObject behaviorDelete(Context context, long rowid) throws Exception {
        TimeCapsuleDB db = new TimeCapsuleDB(app(context));
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ensureMomentTable(wdb);
            int n = rowid > 0 ? wdb.delete("memorableMoments", "rowid=?", new String[]{String.valueOf(rowid)}) : 0;
            JSONObject r = new JSONObject();
            r.put("count", n);
            r.put("deleted", n);
            return r;
        } finally {
            db.close();
        }
    }

    public static JSONObject behaviorClearTest(Context context) throws Exception {
        TimeCapsuleDB db = new TimeCapsuleDB(app(context));
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ensureMomentTable(wdb);
            int n = wdb.delete("memorableMoments", "caption LIKE ?", new String[]{TEST_PREFIX + "%"});
            JSONObject r = new JSONObject();
            r.put("count", n);
            r.put("deleted", n);
            return r;
        } finally {
            db.close();
        }
    }

    // ------------------------------------------------------------------ 预消费

    public static JSONArray prePurchaseList(Context context) throws Exception {
        PrePurchaseDB db = new PrePurchaseDB(app(context));
        try {
            JSONArray arr = new JSONArray();
            SQLiteDatabase rdb = db.getWritableDatabase();
            Cursor c = rdb.rawQuery("SELECT * FROM prePurchase ORDER BY timestamp DESC", null);
            try {
                while (c.moveToNext()) {
                    arr.put(prePurchaseRow(c));
                }
            } finally {
                c.close();
            }
            return arr;
        } finally {
            db.close();
        }
    }

    public static JSONObject prePurchaseAdd(Context context, JSONObject p) throws Exception {
        PrePurchaseDB db = new PrePurchaseDB(app(context));
        try {
            long id = db.addPrePurchase(
                    p.optString("productName", TEST_PREFIX + "测试商品"),
                    p.optDouble("expectedPrice", 0d),
                    p.optString("shop", ""),
                    p.optString("brand", ""),
                    p.optString("webLink", ""),
                    p.optString("snapshotUrl", ""),
                    p.optLong("expectedTime", 0L),
                    p.optLong("timestamp", System.currentTimeMillis()),
                    p.optString("notes", ""),
                    p.optString("category", ""));
            JSONObject r = new JSONObject();
            r.put("id", id);
            r.put("count", prePurchaseCount(db));
            return r;
        } finally {
            db.close();
        }
    }

    /** 预消费总条数（用于入库回报真实落库后的总数） */
    private static int prePurchaseCount(PrePurchaseDB db) {
        Cursor c = null;
        try {
            c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM prePurchase", null);
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Throwable t) {
            Log.w(TAG, "统计预消费条数失败: " + t.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    public static JSONObject prePurchaseUpdate(Context context, JSONObject p) throws Exception {
        PrePurchaseDB db = new PrePurchaseDB(app(context));
        try {
            int n = db.updatePrePurchase(
                    p.optLong("id", 0L),
                    p.optString("productName", ""),
                    p.optDouble("expectedPrice", 0d),
                    p.optString("shop", ""),
                    p.optString("brand", ""),
                    p.optString("webLink", ""),
                    p.optString("snapshotUrl", ""),
                    p.optLong("expectedTime", 0L),
                    p.optString("notes", ""),
                    p.optString("category", ""));
            JSONObject r = new JSONObject();
            r.put("updated", n);
            r.put("count", n);
            return r;
        } finally {
            db.close();
        }
    }

    public static JSONObject prePurchaseDelete(Context context, long id) throws Exception {
        PrePurchaseDB db = new PrePurchaseDB(app(context));
        try {
            int n = id > 0 ? db.deletePrePurchase(id) : 0;
            JSONObject r = new JSONObject();
            r.put("deleted", n);
            r.put("count", n);
            return r;
        } finally {
            db.close();
        }
    }

    public static JSONObject prePurchaseClearTest(Context context) throws Exception {
        PrePurchaseDB db = new PrePurchaseDB(app(context));
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            int n = wdb.delete("prePurchase", "productName LIKE ?", new String[]{TEST_PREFIX + "%"});
            JSONObject r = new JSONObject();
            r.put("deleted", n);
            r.put("count", n);
            return r;
        } finally {
            db.close();
        }
    }

    // ------------------------------------------------------------------ 健康数据

    public static JSONObject healthList(Context context, String table, int limit) throws Exception {
        HeartRateDbHelper db = new HeartRateDbHelper(app(context));
        try {
            SQLiteDatabase rdb = db.getWritableDatabase();
            String[] targets = TextUtils.isEmpty(table) || "all".equalsIgnoreCase(table)
                    ? HEALTH_TABLES
                    : new String[]{normalizeHealthTable(table)};
            JSONObject tables = new JSONObject();
            int total = 0;
            for (String t : targets) {
                JSONArray rows = queryRows(rdb, t, limit);
                tables.put(t, rows);
                total += rows.length();
            }
            JSONObject r = new JSONObject();
            r.put("count", total);
            r.put("tables", tables);
            r.put("db_path", rdb.getPath());
            return r;
        } finally {
            db.close();
        }
    }

    public static JSONObject healthSummary(Context context) throws Exception {
        HeartRateDbHelper db = new HeartRateDbHelper(app(context));
        try {
            SQLiteDatabase rdb = db.getWritableDatabase();
            JSONObject counts = new JSONObject();
            JSONObject latest = new JSONObject();
            int total = 0;
            for (String t : HEALTH_TABLES) {
                Cursor c = null;
                int n = 0;
                long last = 0;
                try {
                    c = rdb.rawQuery("SELECT COUNT(*), MAX(measured_at) FROM " + t, null);
                    if (c.moveToFirst()) {
                        n = c.getInt(0);
                        last = c.getLong(1);
                    }
                } catch (Throwable t2) {
                    Log.w(TAG, "统计健康表 " + t + " 失败: " + t2.getMessage());
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                counts.put(t, n);
                latest.put(t, last);
                total += n;
            }
            JSONObject r = new JSONObject();
            r.put("count", total);
            r.put("counts", counts);
            r.put("latest_at", latest);
            r.put("db_path", rdb.getPath());
            JSONArray tables = new JSONArray();
            for (String t : HEALTH_TABLES) {
                tables.put(t);
            }
            r.put("tables", tables);
            return r;
        } finally {
            db.close();
        }
    }

    // ------------------------------------------------------------------ 批量导入（按内容去重）

    public static JSONObject purchaseImport(Context context, JSONArray items) throws Exception {
        PurchaseDB db = new PurchaseDB(app(context));
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ensureMomentTable(wdb);
            return importMoments(wdb, "memorableMoments", items);
        } finally {
            db.close();
        }
    }

    public static JSONObject behaviorImport(Context context, JSONArray items) throws Exception {
        TimeCapsuleDB db = new TimeCapsuleDB(app(context));
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ensureMomentTable(wdb);
            return importMoments(wdb, "memorableMoments", items);
        } finally {
            db.close();
        }
    }

    public static JSONObject prePurchaseImport(Context context, JSONArray items) throws Exception {
        PrePurchaseDB db = new PrePurchaseDB(app(context));
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            int received = items == null ? 0 : items.length();
            int inserted = 0;
            int skipped = 0;
            Set<String> seen = new HashSet<>();
            Cursor c = null;
            try {
                c = wdb.rawQuery("SELECT productName, timestamp, shop, brand, webLink FROM prePurchase", null);
                while (c.moveToNext()) {
                    seen.add(contentKey(c.getString(0), c.getLong(1), c.getString(2), c.getString(3), c.getString(4)));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            wdb.beginTransaction();
            try {
                for (int i = 0; i < received; i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) {
                        skipped++;
                        continue;
                    }
                    String name = nz(it.optString("productName", ""));
                    long ts = it.optLong("occurredAt", it.optLong("timestamp", 0L));
                    String shop = nz(it.optString("shop", ""));
                    String brand = nz(it.optString("brand", ""));
                    String link = nz(it.optString("webLink", ""));
                    // 名称为空、时间无效或内容已存在的条目跳过
                    if (name.isEmpty() || ts <= 0L || !seen.add(contentKey(name, ts, shop, brand, link))) {
                        skipped++;
                        continue;
                    }
                    ContentValues v = new ContentValues();
                    v.put("productName", name);
                    v.put("expectedPrice", it.optDouble("expectedPrice", 0d));
                    v.put("shop", shop);
                    v.put("brand", brand);
                    v.put("webLink", link);
                    v.put("snapshotUrl", nz(it.optString("snapshotUrl", "")));
                    v.put("expectedTime", it.optLong("expectedTime", 0L));
                    v.put("timestamp", ts);
                    v.put("notes", nz(it.optString("notes", "")));
                    v.put("category", nz(it.optString("category", "")));
                    if (wdb.insert("prePurchase", null, v) > 0) {
                        inserted++;
                    } else {
                        skipped++;
                    }
                }
                wdb.setTransactionSuccessful();
            } finally {
                wdb.endTransaction();
            }
            JSONObject r = new JSONObject();
            r.put("received", received);
            r.put("inserted", inserted);
            r.put("skipped", skipped);
            r.put("count", prePurchaseCount(db));
            return r;
        } finally {
            db.close();
        }
    }

    public static JSONObject healthImport(Context context, JSONArray items) throws Exception {
        HeartRateDbHelper db = new HeartRateDbHelper(app(context));
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            return importHealth(wdb, items);
        } finally {
            db.close();
        }
    }

    private static JSONObject importMoments(SQLiteDatabase db, String table, JSONArray items) throws Exception {
        int received = items == null ? 0 : items.length();
        int inserted = 0;
        int skipped = 0;
        Set<String> seen = new HashSet<>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT caption, timestamp, shop, brand, webLink FROM " + table, null);
            while (c.moveToNext()) {
                seen.add(contentKey(c.getString(0), c.getLong(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        db.beginTransaction();
        try {
            for (int i = 0; i < received; i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) {
                    skipped++;
                    continue;
                }
                String title = nz(it.optString("title", it.optString("caption", "")));
                long ts = it.optLong("occurredAt", it.optLong("timestamp", 0L));
                String shop = nz(it.optString("shop", ""));
                String brand = nz(it.optString("brand", ""));
                String link = nz(it.optString("webLink", ""));
                if (title.isEmpty() || ts <= 0L || !seen.add(contentKey(title, ts, shop, brand, link))) {
                    skipped++;
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put("webLink", link);
                v.put("snapshotUrl", nz(it.optString("thumb", it.optString("snapshotUrl", ""))));
                v.put("caption", title);
                v.put("timestamp", ts);
                v.put("shop", shop);
                v.put("brand", brand);
                if (db.insert(table, null, v) > 0) {
                    inserted++;
                } else {
                    skipped++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        JSONObject r = new JSONObject();
        r.put("received", received);
        r.put("inserted", inserted);
        r.put("skipped", skipped);
        r.put("count", tableCount(db, table));
        return r;
    }

    /** 按 metric 分表写入健康点位；同表同 MAC 下已有的时间点跳过 */
    private static JSONObject importHealth(SQLiteDatabase db, JSONArray items) throws Exception {
        int received = items == null ? 0 : items.length();
        int inserted = 0;
        int skipped = 0;
        Map<String, List<String[]>> columns = new HashMap<>();
        Map<String, Set<Long>> seenTs = new HashMap<>();
        db.beginTransaction();
        try {
            for (int i = 0; i < received; i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) {
                    skipped++;
                    continue;
                }
                String metric = nz(it.optString("metric", "")).trim().toLowerCase();
                long ts = it.optLong("ts", 0L);
                if (!isHealthTable(metric) || ts <= 0L) {
                    skipped++;
                    continue;
                }
                String mac = nz(it.optString("mac", ""));
                String group = metric + "|" + mac;
                Set<Long> seen = seenTs.get(group);
                if (seen == null) {
                    seen = loadHealthTs(db, metric, mac);
                    seenTs.put(group, seen);
                }
                if (!seen.add(ts)) {
                    skipped++;
                    continue;
                }
                List<String[]> cols = columns.get(metric);
                if (cols == null) {
                    cols = healthColumns(db, metric);
                    columns.put(metric, cols);
                }
                ContentValues v = new ContentValues();
                v.put("mac", mac);
                v.put("measured_at", ts);
                if ("heart_rate".equals(metric)) {
                    v.put("synced", 1);
                }
                JSONObject extra = it.optJSONObject("extra");
                // 第一个数值列取主值，其余列从 extra 中按列名取
                double first = it.optDouble("value", it.optDouble("mainValue", 0d));
                boolean firstSet = false;
                for (String[] col : cols) {
                    double val;
                    if (!firstSet) {
                        val = first;
                        firstSet = true;
                    } else {
                        if (extra == null || !extra.has(col[0])) {
                            continue;
                        }
                        val = extra.optDouble(col[0], 0d);
                    }
                    if (col[1].contains("INT")) {
                        v.put(col[0], Math.round(val));
                    } else {
                        v.put(col[0], val);
                    }
                }
                if (db.insert(metric, null, v) > 0) {
                    inserted++;
                } else {
                    skipped++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        JSONObject r = new JSONObject();
        r.put("received", received);
        r.put("inserted", inserted);
        r.put("skipped", skipped);
        r.put("count", healthTotal(db));
        return r;
    }

    /** 表中可写入的数值列（排除 id / mac / measured_at / synced），返回 {列名, 大写类型} */
    private static List<String[]> healthColumns(SQLiteDatabase db, String table) {
        List<String[]> cols = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                String type = c.getString(c.getColumnIndexOrThrow("type"));
                if (name == null || type == null) {
                    continue;
                }
                String lower = name.toLowerCase();
                if ("id".equals(lower) || "mac".equals(lower) || "measured_at".equals(lower)
                        || "synced".equals(lower)) {
                    continue;
                }
                String t = type.toUpperCase();
                if (t.contains("INT") || t.contains("REAL") || t.contains("DOUBLE") || t.contains("NUM")
                        || t.contains("FLOAT")) {
                    cols.add(new String[]{name, t});
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cols;
    }

    private static Set<Long> loadHealthTs(SQLiteDatabase db, String table, String mac) {
        Set<Long> set = new HashSet<>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT measured_at FROM " + table + " WHERE IFNULL(mac,'')=?", new String[]{mac});
            while (c.moveToNext()) {
                set.add(c.getLong(0));
            }
        } catch (Throwable t) {
            Log.w(TAG, "读取 " + table + " 已有点位失败: " + t.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return set;
    }

    private static int healthTotal(SQLiteDatabase db) {
        int total = 0;
        for (String t : HEALTH_TABLES) {
            total += tableCount(db, t);
        }
        return total;
    }

    private static int tableCount(SQLiteDatabase db, String table) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Throwable t) {
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    private static boolean isHealthTable(String raw) {
        if (raw == null) {
            return false;
        }
        for (String t : HEALTH_TABLES) {
            if (t.equalsIgnoreCase(raw)) {
                return true;
            }
        }
        return false;
    }

    /** 去重用的内容键：标题、时间、店铺、品牌、链接 */
    private static String contentKey(String title, long ts, String shop, String brand, String link) {
        return nz(title) + '\u0001' + ts + '\u0001' + nz(shop) + '\u0001' + nz(brand) + '\u0001' + nz(link);
    }

    // ------------------------------------------------------------------ 设备

    public static JSONArray deviceCodes() throws Exception {
        JSONArray arr = new JSONArray();
        for (String c : HimDeviceDB.CODES) {
            arr.put(new JSONObject().put("code", c).put("view", "v_device_" + c));
        }
        return arr;
    }

    public static JSONArray deviceList(Context context, long ownerId) {
        return HimDeviceDB.getInstance(app(context)).loadDevices(ownerId);
    }

    public static JSONArray deviceMetrics(Context context, long deviceId) {
        return HimDeviceDB.getInstance(app(context)).loadMetrics(deviceId);
    }

    public static JSONObject deviceHistory(Context context, long deviceId, String metric, String range) {
        return HimDeviceDB.getInstance(app(context)).queryHistory(deviceId, metric,
                TextUtils.isEmpty(range) ? "24h" : range, null);
    }

    public static JSONObject deviceByCode(Context context, String code, int limit) throws Exception {
        String c = normalizeCode(code);
        HimDeviceDB db = HimDeviceDB.getInstance(app(context));
        int n = clamp(limit);
        JSONArray rows = new JSONArray();
        Cursor cur = null;
        try {
            cur = db.getReadableDatabase().rawQuery(
                    "SELECT device_id,owner_id,device_name,room,metric,num_value,text_value,ts"
                            + " FROM v_device_" + c + " ORDER BY ts DESC LIMIT " + n, null);
            while (cur.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("deviceId", cur.getLong(0));
                o.put("ownerId", cur.getLong(1));
                o.put("deviceName", cur.isNull(2) ? "" : cur.getString(2));
                o.put("room", cur.isNull(3) ? "" : cur.getString(3));
                o.put("metric", cur.isNull(4) ? "" : cur.getString(4));
                if (cur.isNull(5)) {
                    o.put("v", JSONObject.NULL);
                } else {
                    o.put("v", cur.getDouble(5));
                }
                o.put("text", cur.isNull(6) ? "" : cur.getString(6));
                o.put("ts", cur.getLong(7));
                rows.put(o);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        JSONObject r = new JSONObject();
        r.put("count", rows.length());
        r.put("code", c);
        r.put("view", "v_device_" + c);
        r.put("items", rows);
        return r;
    }

    public static JSONObject deviceSummary(Context context) throws Exception {
        HimDeviceDB db = HimDeviceDB.getInstance(app(context));
        JSONObject byCode = new JSONObject();
        int devices = 0;
        int points = 0;
        for (String code : HimDeviceDB.CODES) {
            Cursor c = null;
            int devCount = 0;
            int pointCount = 0;
            long last = 0;
            try {
                c = db.getReadableDatabase().rawQuery(
                        "SELECT COUNT(DISTINCT device_id), COUNT(*), MAX(ts) FROM v_device_" + code, null);
                if (c.moveToFirst()) {
                    devCount = c.getInt(0);
                    pointCount = c.getInt(1);
                    last = c.getLong(2);
                }
            } catch (Throwable t) {
                Log.w(TAG, "汇总设备类型 " + code + " 失败: " + t.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            byCode.put(code, new JSONObject().put("devices", devCount).put("points", pointCount).put("lastAt", last));
            devices += devCount;
            points += pointCount;
        }
        JSONObject r = new JSONObject();
        r.put("count", points);
        r.put("devices", devices);
        r.put("byCode", byCode);
        r.put("db_path", db.getDbPath());
        return r;
    }

    // ------------------------------------------------------------------ 测试数据生成 / 清理

    /** 为各类数据各灌数条测试数据（清空旧测试标记后重写，幂等）。返回各模块新增条数。 */
    public static JSONObject seedTestData(Context context) throws Exception {
        Context ctx = app(context);
        // 先清旧测试标记（含测试设备），保证幂等
        int clearedHealth = clearTestData(ctx).optInt("health");

        int purchase = seedPurchases(ctx);
        int behavior = seedBehaviors(ctx);
        int prePurchase = seedPrePurchases(ctx);
        int health = seedHealth(ctx);
        JSONObject dev = seedDevices(ctx);

        JSONObject r = new JSONObject();
        r.put("purchase", purchase);
        r.put("behavior", behavior);
        r.put("prePurchase", prePurchase);
        r.put("health", health);
        r.put("devices", dev.optInt("devices"));
        r.put("metrics", dev.optInt("metrics"));
        r.put("points", dev.optInt("points"));
        r.put("replaced_health", clearedHealth);
        r.put("count", purchase + behavior + prePurchase + health + dev.optInt("devices") + dev.optInt("points"));
        r.put("marker", TEST_PREFIX + " / mac=" + TEST_MAC + " / deviceId>=" + TEST_DEVICE_ID_BASE);
        return r;
    }

    /** 清理所有测试数据（按标记删除，不影响真实数据） */
    public static JSONObject clearTestData(Context context) throws Exception {
        Context ctx = app(context);
        int purchase = purchaseClearTest(ctx).optInt("deleted");
        int behavior = behaviorClearTest(ctx).optInt("deleted");
        int prePurchase = prePurchaseClearTest(ctx).optInt("deleted");
        int health = clearHealthTestRows(ctx);
        int devices = 0;
        int points = 0;
        try {
            HimDeviceDB db = HimDeviceDB.getInstance(ctx);
            SQLiteDatabase wdb = db.getWritableDatabase();
            points = wdb.delete("t_device_data", "device_id>=?", new String[]{String.valueOf(TEST_DEVICE_ID_BASE)});
            wdb.delete("t_device_metric", "device_id>=?", new String[]{String.valueOf(TEST_DEVICE_ID_BASE)});
            devices = wdb.delete("t_device", "id>=?", new String[]{String.valueOf(TEST_DEVICE_ID_BASE)});
        } catch (Throwable t) {
            Log.w(TAG, "清理测试设备失败: " + t.getMessage());
        }
        JSONObject r = new JSONObject();
        r.put("purchase", purchase);
        r.put("behavior", behavior);
        r.put("prePurchase", prePurchase);
        r.put("health", health);
        r.put("devices", devices);
        r.put("points", points);
        r.put("count", purchase + behavior + prePurchase + health + devices + points);
        return r;
    }

    /** 清除所有健康表中测试 MAC 的行 */
    private static int clearHealthTestRows(Context ctx) {
        int total = 0;
        HeartRateDbHelper db = new HeartRateDbHelper(ctx);
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            for (String t : HEALTH_TABLES) {
                try {
                    total += wdb.delete(t, "mac=?", new String[]{TEST_MAC});
                } catch (Throwable e) {
                    Log.w(TAG, "清理健康表 " + t + " 失败: " + e.getMessage());
                }
            }
        } finally {
            db.close();
        }
        return total;
    }

    // ------------------------------------------------------------------ 接口自测（真正走 DataApi.call，等同接口联调）

    /** 全量自测：对主流程逐条调用 DataApi.call 并回报结果（失败不抛出，写入结果）。 */
    public static JSONObject runAll(Context context) throws Exception {
        Context ctx = app(context);
        String[] apis = {
                "purchase.list", "behavior.list", "prePurchase.list",
                "health.summary", "device.codes", "device.list", "device.summary", "device.byCode"
        };
        JSONObject params = new JSONObject();
        params.put("limit", 20);
        params.put("code", "water_meter");
        JSONArray results = new JSONArray();
        int okCount = 0;
        int fail = 0;
        for (String api : apis) {
            JSONObject r = call(ctx, api, params);
            if (r.optBoolean("ok", false)) {
                okCount++;
            } else {
                fail++;
            }
            results.put(r);
        }
        JSONObject out = new JSONObject();
        out.put("count", results.length());
        out.put("ok", okCount);
        out.put("failed", fail);
        out.put("results", results);
        return out;
    }

    // ===================================================================
    //  内部：读取 / 写入实现
    // ===================================================================

    private static JSONArray readMoments(SQLiteDatabase db, int limit) throws Exception {
        JSONArray arr = new JSONArray();
        Cursor c = db.rawQuery(
                "SELECT rowid, webLink, snapshotUrl, caption, timestamp, shop, brand FROM memorableMoments"
                        + " ORDER BY timestamp DESC LIMIT " + clamp(limit),
                null);
        try {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("rowid", c.getLong(0));
                o.put("webLink", c.getString(1));
                o.put("snapshotUrl", c.getString(2));
                o.put("caption", c.getString(3));
                o.put("timestamp", c.getLong(4));
                o.put("shop", c.getString(5));
                o.put("brand", c.getString(6));
                arr.put(o);
            }
        } finally {
            c.close();
        }
        return arr;
    }

    /** 确保消费/行为表存在（不存在时补建） */
    private static void ensureMomentTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS memorableMoments"
                    + " (webLink TEXT,snapshotUrl TEXT,caption TEXT,timestamp INTEGER,shop TEXT,brand TEXT)");
        } catch (Throwable t) {
            Log.w(TAG, "补建 memorableMoments 失败: " + t.getMessage());
        }
    }

    private static JSONObject prePurchaseRow(Cursor c) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
        o.put("productName", nz(c.getString(c.getColumnIndexOrThrow("productName"))));
        o.put("expectedPrice", c.getDouble(c.getColumnIndexOrThrow("expectedPrice")));
        o.put("shop", nz(c.getString(c.getColumnIndexOrThrow("shop"))));
        o.put("brand", nz(c.getString(c.getColumnIndexOrThrow("brand"))));
        o.put("webLink", nz(c.getString(c.getColumnIndexOrThrow("webLink"))));
        o.put("snapshotUrl", nz(c.getString(c.getColumnIndexOrThrow("snapshotUrl"))));
        o.put("expectedTime", c.getLong(c.getColumnIndexOrThrow("expectedTime")));
        o.put("timestamp", c.getLong(c.getColumnIndexOrThrow("timestamp")));
        o.put("notes", nz(c.getString(c.getColumnIndexOrThrow("notes"))));
        int idx = c.getColumnIndex("category");
        o.put("category", idx >= 0 ? nz(c.getString(idx)) : "");
        return o;
    }

    private static JSONArray queryRows(SQLiteDatabase db, String table, int limit) throws Exception {
        JSONArray arr = new JSONArray();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM " + table + " ORDER BY measured_at DESC LIMIT " + clamp(limit), null);
            String[] cols = c.getColumnNames();
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cols.length; i++) {
                    int type = c.getType(i);
                    if (type == Cursor.FIELD_TYPE_INTEGER) {
                        row.put(cols[i], c.getLong(i));
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        row.put(cols[i], c.getDouble(i));
                    } else if (type == Cursor.FIELD_TYPE_NULL) {
                        row.put(cols[i], JSONObject.NULL);
                    } else {
                        row.put(cols[i], c.getString(i));
                    }
                }
                arr.put(row);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return arr;
    }

    private static String normalizeHealthTable(String raw) {
        String t = raw == null ? "" : raw.trim().toLowerCase();
        for (String valid : HEALTH_TABLES) {
            if (valid.equalsIgnoreCase(t)) {
                return valid;
            }
        }
        throw new IllegalArgumentException("未知健康表: " + raw + "，可选 " + TextUtils.join(",", HEALTH_TABLES));
    }

    private static String normalizeCode(String raw) {
        String c = raw == null ? "" : raw.trim();
        for (String valid : HimDeviceDB.CODES) {
            if (valid.equalsIgnoreCase(c)) {
                return valid;
            }
        }
        throw new IllegalArgumentException("未知设备类型: " + raw + "，可选 " + TextUtils.join(",", HimDeviceDB.CODES));
    }

    // ===================================================================
    //  内部：测试数据写入实现
    // ===================================================================

    private static int seedPurchases(Context ctx) {
        PurchaseDB db = new PurchaseDB(ctx);
        try {
            String[][] samples = {
                    {TEST_PREFIX + "全自动滚筒洗衣机", "京东自营", "海尔", "https://item.jd.com/100012043978.html"},
                    {TEST_PREFIX + "空气炸锅 5L", "天猫超市", "美的", "https://detail.tmall.com/item.htm?id=1"},
                    {TEST_PREFIX + "有机纯牛奶 250ml×16", "永辉超市", "伊利", "https://www.yonghui.com.cn/p/1"},
                    {TEST_PREFIX + "降噪蓝牙耳机", "拼多多", "小米", "https://mobile.yangkeduo.com/goods.html?id=1"},
                    {TEST_PREFIX + "智能门锁 C级锁芯", "京东自营", "德施曼", "https://item.jd.com/100026667910.html"},
                    {TEST_PREFIX + "维生素 C 泡腾片", "叮当快药", "养生堂", "https://www.ddky.com/p/1"}
            };
            long now = System.currentTimeMillis();
            for (int i = 0; i < samples.length; i++) {
                db.addRecord(samples[i][3], "", samples[i][0], now - i * 3600000L, samples[i][2], samples[i][1]);
            }
            return samples.length;
        } finally {
            db.close();
        }
    }

    private static int seedBehaviors(Context ctx) {
        TimeCapsuleDB db = new TimeCapsuleDB(ctx);
        try {
            String[][] samples = {
                    {TEST_PREFIX + "浏览：扫地机器人选购指南", "京东", "科沃斯"},
                    {TEST_PREFIX + "浏览：冬季羽绒服怎么挑", "天猫", "波司登"},
                    {TEST_PREFIX + "浏览：儿童护眼台灯对比", "小红书", "松下"},
                    {TEST_PREFIX + "浏览：净水器滤芯更换教程", "抖音", "沁园"},
                    {TEST_PREFIX + "浏览：智能手表续航排行", "什么值得买", "华为"},
                    {TEST_PREFIX + "浏览：冰箱能效等级科普", "知乎", "容声"}
            };
            long now = System.currentTimeMillis();
            for (int i = 0; i < samples.length; i++) {
                db.addRecord("", "", samples[i][0], now - (i + 1) * 1800000L, samples[i][2], samples[i][1]);
            }
            return samples.length;
        } finally {
            db.close();
        }
    }

    private static int seedPrePurchases(Context ctx) {
        PrePurchaseDB db = new PrePurchaseDB(ctx);
        try {
            long now = System.currentTimeMillis();
            String[][] samples = {
                    {TEST_PREFIX + "除湿机 20L", "1299", "京东自营", "德业", "家电"},
                    {TEST_PREFIX + "电动升降桌 1.4m", "899", "天猫", "乐歌", "家具"},
                    {TEST_PREFIX + "老人防滑拖鞋", "69", "拼多多", "足力健", "日用"},
                    {TEST_PREFIX + "智能窗帘电机", "459", "京东自营", "绿米", "智能家居"},
                    {TEST_PREFIX + "血压计 上臂式", "299", "大参林", "欧姆龙", "健康"}
            };
            for (int i = 0; i < samples.length; i++) {
                db.addPrePurchase(samples[i][0], Double.parseDouble(samples[i][1]), samples[i][2], samples[i][3],
                        "", "", now + (i + 1) * 86400000L, now - i * 7200000L, "接口自测写入", samples[i][4]);
            }
            return samples.length;
        } finally {
            db.close();
        }
    }

    /** 写入各类健康测试样本（针对 8 张库表的真实字段名） */
    private static int seedHealth(Context ctx) {
        HeartRateDbHelper db = new HeartRateDbHelper(ctx);
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            long now = System.currentTimeMillis();
            int n = 0;
            wdb.beginTransaction();
            try {
                for (int i = 0; i < 6; i++) {
                    long ts = now - i * 3600000L;
                    n += insert(wdb, "heart_rate", new String[]{"mac", "heart_rate", "measured_at", "synced"},
                            new Object[]{TEST_MAC, 68 + (i * 3 % 17), ts, 0});
                    n += insert(wdb, "step_record",
                            new String[]{"mac", "steps", "calories", "distance", "measured_at"},
                            new Object[]{TEST_MAC, 3000 + i * 620, 120 + i * 26, 2100 + i * 430, ts});
                    n += insert(wdb, "sleep_record",
                            new String[]{"mac", "total_time", "restful_time", "light_time", "sober_time", "rem_time", "measured_at"},
                            new Object[]{TEST_MAC, 420 + i * 5, 105 + i * 3, 215 + i * 2, 30, 70, ts});
                    n += insert(wdb, "blood_oxygen_record", new String[]{"mac", "spo2", "measured_at"},
                            new Object[]{TEST_MAC, 96 + (i % 3), ts});
                    n += insert(wdb, "blood_pressure_record", new String[]{"mac", "sbp", "dbp", "measured_at"},
                            new Object[]{TEST_MAC, 118 + i, 76 + (i % 4), ts});
                    n += insert(wdb, "stress_record", new String[]{"mac", "stress", "measured_at"},
                            new Object[]{TEST_MAC, 38 + i * 2, ts});
                    n += insert(wdb, "hrv_record", new String[]{"mac", "hrv", "measured_at"},
                            new Object[]{TEST_MAC, 42 + i, ts});
                    n += insert(wdb, "temperature_record", new String[]{"mac", "temperature", "measured_at"},
                            new Object[]{TEST_MAC, 36.3 + i * 0.05, ts});
                }
                wdb.setTransactionSuccessful();
            } finally {
                wdb.endTransaction();
            }
            return n;
        } finally {
            db.close();
        }
    }

    private static int insert(SQLiteDatabase db, String table, String[] cols, Object[] values) {
        try {
            ContentValues cv = new ContentValues();
            for (int i = 0; i < cols.length; i++) {
                Object v = values[i];
                if (v instanceof Integer) {
                    cv.put(cols[i], (Integer) v);
                } else if (v instanceof Long) {
                    cv.put(cols[i], (Long) v);
                } else if (v instanceof Double) {
                    cv.put(cols[i], (Double) v);
                } else if (v instanceof Float) {
                    cv.put(cols[i], (Float) v);
                } else {
                    cv.put(cols[i], String.valueOf(v));
                }
            }
            return db.insert(table, null, cv) > 0 ? 1 : 0;
        } catch (Throwable t) {
            Log.w(TAG, "写入测试健康数据失败 " + table + ": " + t.getMessage());
            return 0;
        }
    }

    /** 9 大类型各 1 台测试设备 + 24 小时样本点 */
    private static JSONObject seedDevices(Context ctx) throws Exception {
        HimDeviceDB db = HimDeviceDB.getInstance(ctx);
        long now = System.currentTimeMillis();
        // code, name, kind, room, metric, metricLabel, unit, type, decimals, baseValue
        Object[][] catalog = new Object[][]{
                {"water_meter", "厨房水表", "meter", "厨房", "flow", "累计用水", "L", "num", 1, 1280.5},
                {"electricity_meter", "客厅电表", "meter", "客厅", "energy", "累计用电", "kWh", "num", 2, 356.42},
                {"gas_meter", "厨房燃气表", "meter", "厨房", "flow", "累计用气", "m³", "num", 2, 42.18},
                {"fridge", "厨房冰箱", "appliance", "厨房", "temp", "冷藏温度", "℃", "num", 1, 4.2},
                {"camera", "门口摄像头", "sensor", "玄关", "online", "在线", "", "bool", 0, 1},
                {"charger", "客厅充电器", "appliance", "客厅", "power", "实时功率", "W", "num", 0, 12},
                {"lock", "入户门锁", "security", "玄关", "locked", "上锁", "", "bool", 0, 1},
                {"light", "餐厅灯", "light", "餐厅", "brightness", "亮度", "%", "num", 0, 65},
                {"climate", "主卧空调", "climate", "主卧", "temp", "设定温度", "℃", "num", 0, 26}
        };
        JSONArray devices = new JSONArray();
        int metricCount = 0;
        int pointCount = 0;
        for (int i = 0; i < catalog.length; i++) {
            Object[] row = catalog[i];
            long id = TEST_DEVICE_ID_BASE + i;
            JSONObject d = new JSONObject();
            d.put("id", id);
            d.put("code", row[0]);
            d.put("name", TEST_PREFIX + row[1]);
            d.put("kind", row[2]);
            d.put("room", row[3]);
            d.put("online", true);
            d.put("simulated", true);
            d.put("lastReportAt", now);
            devices.put(d);
        }
        db.saveDevices(devices, 0L);

        for (int i = 0; i < catalog.length; i++) {
            Object[] row = catalog[i];
            long id = TEST_DEVICE_ID_BASE + i;
            String code = (String) row[0];
            String metric = (String) row[4];
            JSONArray ms = new JSONArray();
            ms.put(new JSONObject().put("key", metric).put("label", row[5]).put("unit", row[6])
                    .put("type", row[7]).put("decimals", row[8]));
            db.saveMetrics(id, ms);
            metricCount += ms.length();

            boolean bool = "bool".equals(row[7]);
            double base = ((Number) row[9]).doubleValue();
            int dec = (Integer) row[8];
            JSONArray pts = new JSONArray();
            for (int h = 23; h >= 0; h--) {
                long t = now - h * 3600000L;
                JSONObject p = new JSONObject();
                p.put("t", t);
                if (bool) {
                    p.put("v", (h % 6 == 0) ? 0 : 1);
                } else {
                    double wave = Math.sin((23 - h) / 24d * Math.PI * 2) * (base * 0.06 + 0.5);
                    p.put("v", round(base + wave, dec));
                }
                pts.put(p);
            }
            pointCount += db.savePoints(id, 0L, code, metric, pts);
        }
        JSONObject r = new JSONObject();
        r.put("devices", catalog.length);
        r.put("metrics", metricCount);
        r.put("points", pointCount);
        return r;
    }

    // ===================================================================
    //  工具
    // ===================================================================

    private static Context app(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static int clamp(int limit) {
        if (limit <= 0) {
            return DEFAULT_LIMIT;
        }
        return Math.min(limit, MAX_LIMIT);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static double round(double v, int decimals) {
        double f = Math.pow(10, Math.max(0, Math.min(6, decimals)));
        return Math.round(v * f) / f;
    }
}
