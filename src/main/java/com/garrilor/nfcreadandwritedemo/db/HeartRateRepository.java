/*
 * Reads measurement rows from the health database into typed record objects, newest first, and
 * maintains the synced flag of the heart-rate table. Every query method goes through the private
 * query(), which puts id, mac and measured_at before the table's own columns. The Record
 * constructor therefore reads indexes 0 to 2, and each subclass reads its own columns from index 3
 * in the order of the column string its query method passes. queryUnsynced, toHrJsonArray and
 * markSynced form the heart-rate sync path: select unsent rows, serialize them, then flag them by
 * id.
 */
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
import java.util.function.Function;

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

    /** 每张表共有的列：id / mac / measured_at */
    public static class Record {
        public long id;
        public String mac;
        public long measuredAt;

        /** 读取 query() 放在最前的三列，各表自己的列从下标 3 起 */
        Record(Cursor c) {
            id = c.getLong(0);
            mac = c.getString(1);
            measuredAt = c.getLong(2);
        }
    }

    public static class HrRecord extends Record {
        public int heartRate;

        HrRecord(Cursor c) {
            super(c);
            heartRate = c.getInt(3);
        }
    }

    public static class BoRecord extends Record {
        public int spo2;

        BoRecord(Cursor c) {
            super(c);
            spo2 = c.getInt(3);
        }
    }

    public static class StressRecord extends Record {
        public int stress;

        StressRecord(Cursor c) {
            super(c);
            stress = c.getInt(3);
        }
    }

    public static class BpRecord extends Record {
        public int sbp;
        public int dbp;

        /**
         * Index 3 is sbp and index 4 is dbp because the query methods pass "sbp,dbp"; reordering
         * one side without the other swaps the two values.
         */
        BpRecord(Cursor c) {
            super(c);
            sbp = c.getInt(3);
            dbp = c.getInt(4);
        }
    }

    public static class HrvRecord extends Record {
        public int hrv;

        HrvRecord(Cursor c) {
            super(c);
            hrv = c.getInt(3);
        }
    }

    public static class TempRecord extends Record {
        public float temperature;

        TempRecord(Cursor c) {
            super(c);
            // getFloat keeps fractional temperatures that getInt would truncate.
            temperature = c.getFloat(3);
        }
    }

    public static class SleepRecord extends Record {
        public int totalTime;
        public int restfulTime;
        public int lightTime;
        public int soberTime;
        public int remTime;

        SleepRecord(Cursor c) {
            super(c);
            // Indexes 3 to 7 follow the column string passed by querySleeps: total_time,
            // restful_time, light_time, sober_time, rem_time.
            totalTime = c.getInt(3);
            restfulTime = c.getInt(4);
            lightTime = c.getInt(5);
            soberTime = c.getInt(6);
            remTime = c.getInt(7);
        }
    }

    public static class StepRecord extends Record {
        public int steps;
        public int calories;
        public int distance;

        StepRecord(Cursor c) {
            super(c);
            // Indexes 3 to 5 follow querySteps' column string: steps, calories, distance.
            steps = c.getInt(3);
            calories = c.getInt(4);
            distance = c.getInt(5);
        }
    }

    // ==================== 查询 ====================

    private static final String HR = HeartRateDbHelper.TABLE_HEART_RATE;
    private static final String BO = HeartRateDbHelper.TABLE_BLOOD_OXYGEN;
    private static final String STRESS = HeartRateDbHelper.TABLE_STRESS;
    private static final String BP = HeartRateDbHelper.TABLE_BLOOD_PRESSURE;

    public List<HrRecord> queryHeartRates(int limit) {
        // With no where clause and no arguments, this returns the newest limit rows of the whole
        // table.
        return query(HR, "heart_rate", null, null, limit, HrRecord::new);
    }

    public List<HrRecord> queryHeartRatesBetween(long from, long to, int limit) {
        // With from 1000 and to 2000, a row measured at 1000 is included and one at 2000 is not,
        // so back-to-back windows never share a row.
        return query(HR, "heart_rate", BETWEEN, between(from, to), limit, HrRecord::new);
    }

    /** heart_rate 中尚未上传的行 */
    public List<HrRecord> queryUnsynced(int limit) {
        // The condition is a literal with no placeholders, hence the null arguments; results are
        // still ordered newest first.
        return query(HR, "heart_rate", HeartRateDbHelper.COL_SYNCED + "=0", null, limit, HrRecord::new);
    }

    public List<BoRecord> queryBloodOxygens(int limit) {
        return query(BO, "spo2", null, null, limit, BoRecord::new);
    }

    public List<BoRecord> queryBloodOxygensBetween(long from, long to, int limit) {
        return query(BO, "spo2", BETWEEN, between(from, to), limit, BoRecord::new);
    }

    public List<StressRecord> queryStresses(int limit) {
        return query(STRESS, "stress", null, null, limit, StressRecord::new);
    }

    public List<StressRecord> queryStressesBetween(long from, long to, int limit) {
        return query(STRESS, "stress", BETWEEN, between(from, to), limit, StressRecord::new);
    }

    public List<BpRecord> queryBloodPressures(int limit) {
        return query(BP, "sbp,dbp", null, null, limit, BpRecord::new);
    }

    public List<BpRecord> queryBloodPressuresBetween(long from, long to, int limit) {
        return query(BP, "sbp,dbp", BETWEEN, between(from, to), limit, BpRecord::new);
    }

    // HRV / 体温 / 睡眠 / 步数只有按条数查询

    public List<HrvRecord> queryHrvs(int limit) {
        return query(HeartRateDbHelper.TABLE_HRV, "hrv", null, null, limit, HrvRecord::new);
    }

    public List<TempRecord> queryTemperatures(int limit) {
        return query(HeartRateDbHelper.TABLE_TEMPERATURE, "temperature", null, null, limit, TempRecord::new);
    }

    public List<SleepRecord> querySleeps(int limit) {
        return query(HeartRateDbHelper.TABLE_SLEEP_RECORD,
                "total_time,restful_time,light_time,sober_time,rem_time", null, null, limit, SleepRecord::new);
    }

    public List<StepRecord> querySteps(int limit) {
        return query(HeartRateDbHelper.TABLE_STEP_RECORD, "steps,calories,distance", null, null, limit,
                StepRecord::new);
    }

    // ==================== 同步 ====================

    /** 把给定 id 的 heart_rate 行标为已同步，返回更新条数 */
    public int markSynced(List<Long> ids) {
        // A null or empty list returns 0 without opening the database.
        if (ids == null || ids.isEmpty()) return 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        int n = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put(HeartRateDbHelper.COL_SYNCED, 1);
            // All updates run in one transaction, so either every matching row is flagged or, if
            // an update throws, none are.
            db.beginTransaction();
            try {
                for (Long id : ids) {
                    // Null entries are skipped and an id with no row adds 0. A repeated id matches
                    // its row again and is counted again, so n can exceed the number of distinct
                    // rows.
                    if (id == null) continue;
                    n += db.update(HeartRateDbHelper.TABLE_HEART_RATE, cv,
                            HeartRateDbHelper.COL_ID + "=?", new String[]{String.valueOf(id)});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // Closed in the outer finally, after endTransaction, so the handle is released even
            // when an update throws.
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
                // A null mac is written as an empty string, so every object carries all four keys.
                o.put(HeartRateDbHelper.COL_MAC, r.mac == null ? "" : r.mac);
                o.put(HeartRateDbHelper.COL_HEART_RATE, r.heartRate);
                o.put(HeartRateDbHelper.COL_MEASURED_AT, r.measuredAt);
                arr.put(o);
            }
        } catch (JSONException e) {
            // Wrapped in an unchecked exception so callers need no catch clause.
            throw new RuntimeException(e);
        }
        return arr;
    }

    // ==================== 内部 ====================

    /** Newest first; id breaks ties between rows with the same timestamp. */
    private static final String ORDER = "measured_at DESC, id DESC";

    /** Half-open window [from, to), the same one ExportUtil filters with in memory. */
    private static final String BETWEEN = "measured_at>=? AND measured_at<?";

    /**
     * The bounds are passed as strings because query accepts only String[] selection arguments.
     */
    private static String[] between(long from, long to) {
        return new String[]{String.valueOf(from), String.valueOf(to)};
    }

    /** id, mac, measured_at, then the table's own comma-separated columns, one record per row. */
    private <T extends Record> List<T> query(String table, String columns, String where, String[] args,
                                             int limit, Function<Cursor, T> record) {
        List<T> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // limit is sent as the text of the LIMIT clause, so a limit of 0 yields an empty list.
        try (Cursor c = db.query(table, ("id,mac,measured_at," + columns).split(","),
                where, args, null, null, ORDER, String.valueOf(limit))) {
            while (c.moveToNext()) {
                // record is a subclass constructor reference such as BpRecord::new, which builds
                // one object from the current row.
                list.add(record.apply(c));
            }
        } finally {
            // try-with-resources closes the cursor before this finally closes the database.
            db.close();
        }
        return list;
    }
}
