package com.garrilor.nfcreadandwritedemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 健康数据仓库 —— 读取 HeartRateDbHelper 的 8 张表。
 *
 * API 约定：
 *   - queryXxx(limit)                 : 按 measured_at 倒序（最新在前），最多 limit 条
 *   - queryXxxBetween(from, to, limit): 只取 measured_at 落在 [from, to) 的行，同样倒序
 *   - queryUnsynced(limit)            : heart_rate 中 synced = 0 的行
 *   - markSynced(ids)                 : 把这些 heart_rate 行标为 synced = 1
 *   - toHrJsonArray(records)          : 心率记录转 JSON（上传用）
 */
public class HeartRateRepository {

    /**
     * Every public method opens its own database handle and closes it before returning.
     */
    private final HeartRateDbHelper helper;

    public HeartRateRepository(Context ctx) {
        helper = new HeartRateDbHelper(ctx);
    }

    // ==================== 记录类型 ====================

    public static class HrRecord {
        public long id;
        public String mac;
        public int heartRate;
        public long measuredAt;
    }

    public static class BoRecord {
        public long id;
        public String mac;
        public int spo2;
        public long measuredAt;
    }

    public static class StressRecord {
        public long id;
        public String mac;
        public int stress;
        public long measuredAt;
    }

    public static class BpRecord {
        public long id;
        public String mac;
        public int sbp;
        public int dbp;
        public long measuredAt;
    }

    public static class HrvRecord {
        public long id;
        public String mac;
        public int hrv;
        public long measuredAt;
    }

    public static class TempRecord {
        public long id;
        public String mac;
        public float temperature;
        public long measuredAt;
    }

    public static class SleepRecord {
        public long id;
        public String mac;
        public int totalTime;
        public int restfulTime;
        public int lightTime;
        public int soberTime;
        public int remTime;
        public long measuredAt;
    }

    public static class StepRecord {
        public long id;
        public String mac;
        public int steps;
        public int calories;
        public int distance;
        public long measuredAt;
    }

    // ==================== 心率 / 同步 ====================

    public List<HrRecord> queryHeartRates(int limit) {
        return queryHr(null, null, limit);
    }

    public List<HrRecord> queryHeartRatesBetween(long from, long to, int limit) {
        return queryHr(BETWEEN, between(from, to), limit);
    }

    /** heart_rate 中尚未上传的行 */
    public List<HrRecord> queryUnsynced(int limit) {
        return queryHr(HeartRateDbHelper.COL_SYNCED + "=0", null, limit);
    }

    /** 把给定 id 的 heart_rate 行标为已同步，返回更新条数 */
    public int markSynced(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        int n = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put(HeartRateDbHelper.COL_SYNCED, 1);
            db.beginTransaction();
            try {
                for (Long id : ids) {
                    if (id == null) continue;
                    n += db.update(HeartRateDbHelper.TABLE_HEART_RATE, cv,
                            HeartRateDbHelper.COL_ID + "=?", new String[]{String.valueOf(id)});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.close();
        }
        return n;
    }

    /** 每条记录一个对象：id / mac / heart_rate / measured_at */
    public JSONArray toHrJsonArray(List<HrRecord> records) {
        JSONArray arr = new JSONArray();
        if (records == null) return arr;
        try {
            for (HrRecord r : records) {
                JSONObject o = new JSONObject();
                o.put(HeartRateDbHelper.COL_ID, r.id);
                o.put(HeartRateDbHelper.COL_MAC, r.mac == null ? "" : r.mac);
                o.put(HeartRateDbHelper.COL_HEART_RATE, r.heartRate);
                o.put(HeartRateDbHelper.COL_MEASURED_AT, r.measuredAt);
                arr.put(o);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return arr;
    }

    private List<HrRecord> queryHr(String where, String[] args, int limit) {
        List<HrRecord> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor c = db.query(HeartRateDbHelper.TABLE_HEART_RATE,
                    new String[]{"id", "mac", "heart_rate", "measured_at"},
                    where, args, null, null, ORDER, String.valueOf(limit));
            try {
                while (c.moveToNext()) {
                    HrRecord r = new HrRecord();
                    r.id = c.getLong(0);
                    r.mac = c.getString(1);
                    r.heartRate = c.getInt(2);
                    r.measuredAt = c.getLong(3);
                    list.add(r);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    // ==================== 血氧 ====================

    public List<BoRecord> queryBloodOxygens(int limit) {
        return queryBo(null, null, limit);
    }

    public List<BoRecord> queryBloodOxygensBetween(long from, long to, int limit) {
        return queryBo(BETWEEN, between(from, to), limit);
    }

    private List<BoRecord> queryBo(String where, String[] args, int limit) {
        List<BoRecord> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor c = db.query(HeartRateDbHelper.TABLE_BLOOD_OXYGEN,
                    new String[]{"id", "mac", "spo2", "measured_at"},
                    where, args, null, null, ORDER, String.valueOf(limit));
            try {
                while (c.moveToNext()) {
                    BoRecord r = new BoRecord();
                    r.id = c.getLong(0);
                    r.mac = c.getString(1);
                    r.spo2 = c.getInt(2);
                    r.measuredAt = c.getLong(3);
                    list.add(r);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    // ==================== 压力 ====================

    public List<StressRecord> queryStresses(int limit) {
        return queryStress(null, null, limit);
    }

    public List<StressRecord> queryStressesBetween(long from, long to, int limit) {
        return queryStress(BETWEEN, between(from, to), limit);
    }

    private List<StressRecord> queryStress(String where, String[] args, int limit) {
        List<StressRecord> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor c = db.query(HeartRateDbHelper.TABLE_STRESS,
                    new String[]{"id", "mac", "stress", "measured_at"},
                    where, args, null, null, ORDER, String.valueOf(limit));
            try {
                while (c.moveToNext()) {
                    StressRecord r = new StressRecord();
                    r.id = c.getLong(0);
                    r.mac = c.getString(1);
                    r.stress = c.getInt(2);
                    r.measuredAt = c.getLong(3);
                    list.add(r);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    // ==================== 血压 ====================

    public List<BpRecord> queryBloodPressures(int limit) {
        return queryBp(null, null, limit);
    }

    public List<BpRecord> queryBloodPressuresBetween(long from, long to, int limit) {
        return queryBp(BETWEEN, between(from, to), limit);
    }

    private List<BpRecord> queryBp(String where, String[] args, int limit) {
        List<BpRecord> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor c = db.query(HeartRateDbHelper.TABLE_BLOOD_PRESSURE,
                    new String[]{"id", "mac", "sbp", "dbp", "measured_at"},
                    where, args, null, null, ORDER, String.valueOf(limit));
            try {
                while (c.moveToNext()) {
                    BpRecord r = new BpRecord();
                    r.id = c.getLong(0);
                    r.mac = c.getString(1);
                    r.sbp = c.getInt(2);
                    r.dbp = c.getInt(3);
                    r.measuredAt = c.getLong(4);
                    list.add(r);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    // ==================== HRV / 体温 / 睡眠 / 步数（只有按条数查询） ====================

    public List<HrvRecord> queryHrvs(int limit) {
        List<HrvRecord> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor c = db.query(HeartRateDbHelper.TABLE_HRV,
                    new String[]{"id", "mac", "hrv", "measured_at"},
                    null, null, null, null, ORDER, String.valueOf(limit));
            try {
                while (c.moveToNext()) {
                    HrvRecord r = new HrvRecord();
                    r.id = c.getLong(0);
                    r.mac = c.getString(1);
                    r.hrv = c.getInt(2);
                    r.measuredAt = c.getLong(3);
                    list.add(r);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    public List<TempRecord> queryTemperatures(int limit) {
        List<TempRecord> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor c = db.query(HeartRateDbHelper.TABLE_TEMPERATURE,
                    new String[]{"id", "mac", "temperature", "measured_at"},
                    null, null, null, null, ORDER, String.valueOf(limit));
            try {
                while (c.moveToNext()) {
                    TempRecord r = new TempRecord();
                    r.id = c.getLong(0);
                    r.mac = c.getString(1);
                    r.temperature = c.getFloat(2);
                    r.measuredAt = c.getLong(3);
                    list.add(r);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    public List<SleepRecord> querySleeps(int limit) {
        List<SleepRecord> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor c = db.query(HeartRateDbHelper.TABLE_SLEEP_RECORD,
                    new String[]{"id", "mac", "total_time", "restful_time", "light_time", "sober_time",
                            "rem_time", "measured_at"},
                    null, null, null, null, ORDER, String.valueOf(limit));
            try {
                while (c.moveToNext()) {
                    SleepRecord r = new SleepRecord();
                    r.id = c.getLong(0);
                    r.mac = c.getString(1);
                    r.totalTime = c.getInt(2);
                    r.restfulTime = c.getInt(3);
                    r.lightTime = c.getInt(4);
                    r.soberTime = c.getInt(5);
                    r.remTime = c.getInt(6);
                    r.measuredAt = c.getLong(7);
                    list.add(r);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    public List<StepRecord> querySteps(int limit) {
        List<StepRecord> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor c = db.query(HeartRateDbHelper.TABLE_STEP_RECORD,
                    new String[]{"id", "mac", "steps", "calories", "distance", "measured_at"},
                    null, null, null, null, ORDER, String.valueOf(limit));
            try {
                while (c.moveToNext()) {
                    StepRecord r = new StepRecord();
                    r.id = c.getLong(0);
                    r.mac = c.getString(1);
                    r.steps = c.getInt(2);
                    r.calories = c.getInt(3);
                    r.distance = c.getInt(4);
                    r.measuredAt = c.getLong(5);
                    list.add(r);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    // ==================== 内部 ====================

    /** Newest first; id breaks ties between rows with the same timestamp. */
    private static final String ORDER = "measured_at DESC, id DESC";

    /** Half-open window [from, to), the same one ExportUtil filters with in memory. */
    private static final String BETWEEN = "measured_at>=? AND measured_at<?";

    private static String[] between(long from, long to) {
        return new String[]{String.valueOf(from), String.valueOf(to)};
    }
}
