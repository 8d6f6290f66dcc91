/*
 * Keeps a local SQLite cache of a user's device catalogue, each device's metric definitions and
 * its time-stamped data points, plus a key-value table for sync bookkeeping. One process-wide
 * instance, built on the application context, is shared. None of its methods close the database,
 * so SQLiteOpenHelper's cached connection is reused between calls. The save methods batch rows in
 * transactions, the load methods rebuild JSON from the stored json columns, and queryHistory
 * combines stored metric definitions with the points in a time window. A view for each entry of
 * CODES joins data points with device name and room.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HIM 设备监测本地库（单例）。
 * 三张表：t_device（设备目录）+ t_device_metric（指标定义）+ t_device_data（数据点），
 * 另有 t_device_meta（键值，如最近同步时间），以及每个设备类型一张视图 v_device_&lt;code&gt;。
 */
public class HimDeviceDB extends SQLiteOpenHelper {

    public static final String DB_NAME = "him_device.db";
    public static final int DB_VERSION = 1;

    /** 9 大设备类型，各对应一张视图 v_device_&lt;code&gt; */
    public static final String[] CODES = {
            "water_meter", "electricity_meter", "gas_meter", "fridge", "camera",
            "charger", "lock", "light", "climate"
    };

    /**
     * One hour in milliseconds, 3,600,000, the unit rangeMs multiplies.
     */
    private static final long HOUR_MS = 3600L * 1000;

    private static HimDeviceDB sInstance;

    private final Context mContext;

    /**
     * Synchronized so two threads cannot create two helpers for the same file; only the
     * application context is kept in the static instance.
     */
    public static synchronized HimDeviceDB getInstance(Context ctx) {
        if (sInstance == null) sInstance = new HimDeviceDB(ctx.getApplicationContext());
        return sInstance;
    }

    private HimDeviceDB(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
        mContext = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS on every statement lets onUpgrade rerun this method: existing tables and
        // views are left as they are and only missing ones are created.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_device (id INTEGER PRIMARY KEY, owner_id INTEGER,"
                + " code TEXT, name TEXT, room TEXT, json TEXT, updated_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_device_metric (device_id INTEGER, metric TEXT,"
                + " sort INTEGER, json TEXT, PRIMARY KEY (device_id, metric))");
        // The UNIQUE key on device, metric and timestamp is what lets savePoints' INSERT OR IGNORE
        // skip a point that is already stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_device_data (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " device_id INTEGER, owner_id INTEGER, code TEXT, metric TEXT, num_value REAL,"
                + " text_value TEXT, ts INTEGER, UNIQUE (device_id, metric, ts))");
        // Indexes code and then ts, matching the code filter each per-type view applies.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_device_data_code ON t_device_data (code, ts)");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_device_meta (k TEXT PRIMARY KEY, v TEXT)");
        // Each code is spliced into the view's SQL as a literal, so every entry of CODES produces
        // one view, for example v_device_fridge.
        for (String code : CODES) {
            db.execSQL("CREATE VIEW IF NOT EXISTS v_device_" + code + " AS SELECT d.device_id, d.owner_id,"
                    + " dev.name AS device_name, dev.room, d.metric, d.num_value, d.text_value, d.ts"
                    + " FROM t_device_data d LEFT JOIN t_device dev ON dev.id = d.device_id"
                    + " WHERE d.code = '" + code + "'");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because onCreate only adds what is missing, an upgrade keeps the existing tables and
        // data unchanged.
        onCreate(db);
    }

    public String getDbPath() {
        return mContext.getDatabasePath(DB_NAME).getAbsolutePath();
    }

    /** 本地统计：设备数、指标数、数据点数、最近同步 */
    public JSONObject stats() {
        // Any exception is swallowed, so a failure partway returns the object with only the keys
        // filled so far. An empty or absent device_last_sync gives 0.
        SQLiteDatabase db = getReadableDatabase();
        JSONObject o = new JSONObject();
        try {
            o.put("devices", count(db, "SELECT COUNT(*) FROM t_device", null));
            o.put("metrics", count(db, "SELECT COUNT(*) FROM t_device_metric", null));
            o.put("points", count(db, "SELECT COUNT(*) FROM t_device_data", null));
            String last = metaGet("device_last_sync");
            o.put("last_sync", TextUtils.isEmpty(last) ? 0 : Long.parseLong(last));
            o.put("last_sync_msg", nz(metaGet("device_last_sync_ok")));
        } catch (Exception ignore) {
        }
        return o;
    }

    /** 某用户的设备目录，每台带上已存的指标定义 */
    public JSONArray loadDevices(long ownerId) {
        JSONArray arr = new JSONArray();
        // Each device's stored JSON is returned as saved, in ascending id order, with its
        // definitions attached under "metrics" only when at least one exists.
        Cursor c = getReadableDatabase().rawQuery("SELECT id, json FROM t_device WHERE owner_id=? ORDER BY id",
                new String[]{String.valueOf(ownerId)});
        try {
            while (c.moveToNext()) {
                JSONObject d = new JSONObject(c.getString(1));
                JSONArray metrics = loadMetrics(c.getLong(0));
                if (metrics.length() > 0) d.put("metrics", metrics);
                arr.put(d);
            }
        } catch (Exception e) {
            // Malformed stored JSON surfaces as an unchecked IllegalStateException, and the cursor
            // is still closed.
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return arr;
    }

    public JSONArray loadMetrics(long deviceId) {
        JSONArray arr = new JSONArray();
        // Ordered by sort, which is the index each definition had in the array given to
        // saveMetrics.
        Cursor c = getReadableDatabase().rawQuery("SELECT json FROM t_device_metric WHERE device_id=? ORDER BY sort",
                new String[]{String.valueOf(deviceId)});
        try {
            while (c.moveToNext()) arr.put(new JSONObject(c.getString(0)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return arr;
    }

    /**
     * 区间数据 {device_id, metric, range, from, to, metrics, points:[{t,v}], count}。
     * metric 为空时取第一个指标；未存指标定义时用 metricsHint 代替。
     */
    public JSONObject queryHistory(long deviceId, String metric, String range, JSONArray metricsHint) {
        JSONArray defs = loadMetrics(deviceId);
        // Stored definitions take precedence; metricsHint is used only when none are stored, and
        // whichever list is chosen is returned under "metrics".
        if (defs.length() == 0 && metricsHint != null) defs = metricsHint;
        String m = metric;
        // With no metric given, the first definition's key is used; if there are no definitions
        // either, nz turns the null into an empty string for the query.
        if (TextUtils.isEmpty(m) && defs.length() > 0) m = defs.optJSONObject(0).optString("key", "");
        long to = System.currentTimeMillis();
        // For range "7d" at time T, from is T − 604,800,000. The query has only this lower bound;
        // to is only reported.
        long from = to - rangeMs(range);
        JSONArray points = new JSONArray();
        Cursor c = getReadableDatabase().rawQuery("SELECT ts, num_value, text_value FROM t_device_data"
                        + " WHERE device_id=? AND metric=? AND ts>=? ORDER BY ts",
                new String[]{String.valueOf(deviceId), nz(m), String.valueOf(from)});
        try {
            while (c.moveToNext()) {
                JSONObject p = new JSONObject();
                p.put("t", c.getLong(0));
                // A numeric value takes precedence, then the text value; when both are NULL the
                // point carries JSON null.
                p.put("v", !c.isNull(1) ? c.getDouble(1) : c.isNull(2) ? JSONObject.NULL : c.getString(2));
                points.put(p);
            }
            JSONObject o = new JSONObject();
            o.put("device_id", deviceId);
            o.put("metric", nz(m));
            o.put("range", range);
            o.put("from", from);
            o.put("to", to);
            o.put("metrics", defs);
            o.put("points", points);
            o.put("count", points.length());
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
    }

    /** 逐台写入设备目录（同 id 覆盖） */
    public void saveDevices(JSONArray devices, long ownerId) {
        if (devices == null) return;
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                // Entries that are not objects or lack a positive id are skipped.
                if (d == null || d.optLong("id", 0) <= 0) continue;
                ContentValues cv = new ContentValues();
                cv.put("id", d.optLong("id"));
                cv.put("owner_id", ownerId);
                cv.put("code", d.optString("code", ""));
                cv.put("name", d.optString("name", ""));
                cv.put("room", d.optString("room", ""));
                cv.put("json", d.toString());
                cv.put("updated_at", now);
                // CONFLICT_REPLACE overwrites the whole row of an existing id, owner_id included,
                // and every row in one call gets the same updated_at.
                db.insertWithOnConflict("t_device", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 以 defs 替换该设备的全部指标定义 */
    public void saveMetrics(long deviceId, JSONArray defs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first makes this a full replace, so metrics absent from defs disappear.
            db.delete("t_device_metric", "device_id=?", new String[]{String.valueOf(deviceId)});
            for (int i = 0; i < defs.length(); i++) {
                JSONObject m = defs.optJSONObject(i);
                if (m == null || TextUtils.isEmpty(m.optString("key", ""))) continue;
                ContentValues cv = new ContentValues();
                cv.put("device_id", deviceId);
                cv.put("metric", m.optString("key"));
                // sort is the position in defs counted before skipping, so defs [a, {}, b] store a
                // at 0 and b at 2; the order is kept, with gaps.
                cv.put("sort", i);
                cv.put("json", m.toString());
                db.insertWithOnConflict("t_device_metric", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 写入 {t, v} 数据点（数值或文本），同设备同指标同时间已存在的跳过；返回新增条数 */
    public int savePoints(long deviceId, long ownerId, String code, String metric, JSONArray points) {
        if (points == null) return 0;
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement st = db.compileStatement("INSERT OR IGNORE INTO t_device_data"
                + " (device_id, owner_id, code, metric, num_value, text_value, ts) VALUES (?,?,?,?,?,?,?)");
        int added = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.optJSONObject(i);
                // Points without a positive timestamp are skipped and not counted.
                if (p == null || p.optLong("t", 0) <= 0) continue;
                Object v = p.opt("v");
                // clearBindings resets every parameter to NULL, so the value column left unbound
                // below stays NULL instead of keeping the previous point's value.
                st.clearBindings();
                st.bindLong(1, deviceId);
                st.bindLong(2, ownerId);
                st.bindString(3, nz(code));
                st.bindString(4, nz(metric));
                // Numbers go to num_value, booleans to num_value as 1 or 0, and other non-null
                // values to text_value as their string form; null or JSON null leaves both columns
                // NULL.
                if (v instanceof Number) st.bindDouble(5, ((Number) v).doubleValue());
                else if (v instanceof Boolean) st.bindDouble(5, (Boolean) v ? 1 : 0);
                else if (v != null && v != JSONObject.NULL) st.bindString(6, v.toString());
                st.bindLong(7, p.optLong("t"));
                // When INSERT OR IGNORE meets a duplicate device, metric and ts, it inserts
                // nothing and executeInsert returns -1, so only new rows are counted.
                if (st.executeInsert() != -1) added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            st.close();
        }
        return added;
    }

    /** 本地该设备该指标最新时间戳，无数据为 0 */
    public long maxTs(long deviceId, String metric) {
        // IFNULL turns the MAX over no rows into 0, and count reads that single value.
        return count(getReadableDatabase(), "SELECT IFNULL(MAX(ts), 0) FROM t_device_data WHERE device_id=? AND metric=?",
                new String[]{String.valueOf(deviceId), nz(metric)});
    }

    /** 删除早于 beforeTs 的数据点，返回删除条数 */
    public int prune(long beforeTs) {
        // The comparison is strict, so a point stamped exactly at beforeTs is kept.
        return getWritableDatabase().delete("t_device_data", "ts<?", new String[]{String.valueOf(beforeTs)});
    }

    public void metaPut(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        // Replaces any existing value stored under the same key.
        getWritableDatabase().insertWithOnConflict("t_device_meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 清空设备、指标、数据点与同步记录 */
    public void clearData() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // All four deletes share one transaction, so the cache is either fully cleared or left
            // untouched; the views stay defined.
            db.delete("t_device_data", null, null);
            db.delete("t_device_metric", null, null);
            db.delete("t_device", null, null);
            db.delete("t_device_meta", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when the key is absent.
     */
    private String metaGet(String key) {
        Cursor c = getReadableDatabase().rawQuery("SELECT v FROM t_device_meta WHERE k=?", new String[]{key});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the first column of the first row as a long, or 0 when there is no row; it serves
     * both COUNT(*) and MAX(ts).
     */
    private static long count(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** "24h" / "7d" / "30d"：数字加 h 或 d，其余按 24 小时 */
    private static long rangeMs(String range) {
        String r = range == null ? "" : range.trim().toLowerCase();
        try {
            // The input is trimmed and lowercased first: "7d" gives 7 × 24 × 3,600,000 =
            // 604,800,000 ms, and "24h" gives 86,400,000.
            if (r.endsWith("d")) return Long.parseLong(r.substring(0, r.length() - 1)) * 24 * HOUR_MS;
            if (r.endsWith("h")) return Long.parseLong(r.substring(0, r.length() - 1)) * HOUR_MS;
        } catch (NumberFormatException ignore) {
        }
        // Null, empty input, unknown suffixes and unparsable numbers such as "xd" all fall back to
        // 24 hours.
        return 24 * HOUR_MS;
    }

    /**
     * Applied wherever a string is bound or stored, since SQLiteStatement.bindString does not
     * accept null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
