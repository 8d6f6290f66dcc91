/*
 * Defines the schema of one local SQLite database that keeps health measurements in eight tables.
 * Each table has an autoincrement id, a mac text column and an integer measured_at column.
 * SQLiteOpenHelper calls onCreate on a fresh install to build every table and its measured_at
 * index. It calls onUpgrade when the stored version is older, and onUpgrade adds only the tables
 * introduced after that version. Every statement uses IF NOT EXISTS, so re-running a step against
 * tables that already exist leaves them and their rows untouched.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地 SQLite 数据库（健康数据统一库）
 * ─────────────────────────────────────────────────────
 * 数据库版本历史：
 *   v1 heart_rate 表
 *   v2 添加步数/睡眠表
 *   v3 添加血氧/血压/压力/HRV/体温表
 */
public class HeartRateDbHelper extends SQLiteOpenHelper {

    /**
     * The database file name; changing it makes the helper open a new, empty file instead of
     * migrating the old one.
     */
    public static final String DB_NAME    = "health.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file, so raising it needs a
     * matching branch in onUpgrade; for example, a file at 1 opened with 3 gets onUpgrade(db, 1,
     * 3), which runs both the below-2 and below-3 branches.
     */
    public static final int    DB_VERSION = 3;

    // ── 心率表 ──
    public static final String TABLE_HEART_RATE = "heart_rate";
    /**
     * These column constants are used only by the heart_rate DDL and its indexes; the other tables
     * spell "id", "mac" and "measured_at" as literals, so renaming a constant changes only
     * heart_rate.
     */
    public static final String COL_ID           = "id";
    public static final String COL_MAC          = "mac";
    public static final String COL_HEART_RATE   = "heart_rate";
    public static final String COL_MEASURED_AT  = "measured_at";
    /**
     * Only heart_rate has this flag; its DEFAULT 0 makes any insert that omits the column start as
     * unsynced, and it gets its own index in onCreate.
     */
    public static final String COL_SYNCED       = "synced";

    // ── 步数表 ──
    public static final String TABLE_STEP_RECORD = "step_record";

    // ── 睡眠表 ──
    public static final String TABLE_SLEEP_RECORD = "sleep_record";

    // ── 血氧表 ──
    public static final String TABLE_BLOOD_OXYGEN = "blood_oxygen_record";

    // ── 血压表 ──
    public static final String TABLE_BLOOD_PRESSURE = "blood_pressure_record";

    // ── 压力表 ──
    public static final String TABLE_STRESS = "stress_record";

    // ── HRV 表 ──
    public static final String TABLE_HRV = "hrv_record";

    // ── 体温表 ──
    public static final String TABLE_TEMPERATURE = "temperature_record";

    // ── DDL ──

    private static final String SQL_CREATE_HEART_RATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_HEART_RATE + " (" +
            COL_ID          + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_MAC         + " TEXT, " +
            COL_HEART_RATE  + " INTEGER, " +
            COL_MEASURED_AT + " INTEGER, " +
            COL_SYNCED      + " INTEGER DEFAULT 0" +
            ")";

    /**
     * Step rows keep steps, calories and distance as integers, one row per measured_at value
     * written by the caller.
     */
    private static final String SQL_CREATE_STEP =
            "CREATE TABLE IF NOT EXISTS " + TABLE_STEP_RECORD + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "mac TEXT, " +
            "steps INTEGER, " +
            "calories INTEGER, " +
            "distance INTEGER, " +
            "measured_at INTEGER" +
            ")";

    /**
     * Sleep rows split one total_time into restful, light, sober and REM durations, all stored as
     * integers with no constraint tying them to the total.
     */
    private static final String SQL_CREATE_SLEEP =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SLEEP_RECORD + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "mac TEXT, " +
            "total_time INTEGER, " +
            "restful_time INTEGER, " +
            "light_time INTEGER, " +
            "sober_time INTEGER, " +
            "rem_time INTEGER, " +
            "measured_at INTEGER" +
            ")";

    private static final String SQL_CREATE_BLOOD_OXYGEN =
            "CREATE TABLE IF NOT EXISTS " + TABLE_BLOOD_OXYGEN + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "mac TEXT, " +
            "spo2 INTEGER, " +
            "measured_at INTEGER" +
            ")";

    private static final String SQL_CREATE_BLOOD_PRESSURE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_BLOOD_PRESSURE + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "mac TEXT, " +
            "sbp INTEGER, " +
            "dbp INTEGER, " +
            "measured_at INTEGER" +
            ")";

    private static final String SQL_CREATE_STRESS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_STRESS + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "mac TEXT, " +
            "stress INTEGER, " +
            "measured_at INTEGER" +
            ")";

    private static final String SQL_CREATE_HRV =
            "CREATE TABLE IF NOT EXISTS " + TABLE_HRV + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "mac TEXT, " +
            "hrv INTEGER, " +
            "measured_at INTEGER" +
            ")";

    /**
     * temperature is the only REAL measurement column, so fractional readings keep their decimals
     * while every other value column is INTEGER.
     */
    private static final String SQL_CREATE_TEMPERATURE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_TEMPERATURE + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "mac TEXT, " +
            "temperature REAL, " +
            "measured_at INTEGER" +
            ")";

    public HeartRateDbHelper(Context context) {
        // A null CursorFactory makes queries return the default cursor type.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only for a file with no schema yet and onUpgrade is then skipped, so it
        // must build every current table, not just the v1 heart_rate table.
        db.execSQL(SQL_CREATE_HEART_RATE);
        db.execSQL(SQL_CREATE_STEP);
        db.execSQL(SQL_CREATE_SLEEP);
        db.execSQL(SQL_CREATE_BLOOD_OXYGEN);
        db.execSQL(SQL_CREATE_BLOOD_PRESSURE);
        db.execSQL(SQL_CREATE_STRESS);
        db.execSQL(SQL_CREATE_HRV);
        db.execSQL(SQL_CREATE_TEMPERATURE);

        // Indexing measured_at on each table lets lookups or ordering by time avoid scanning the
        // whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_hr_measured_at ON " + TABLE_HEART_RATE + "(" + COL_MEASURED_AT + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_hr_synced ON " + TABLE_HEART_RATE + "(" + COL_SYNCED + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_step_measured_at ON " + TABLE_STEP_RECORD + "(measured_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sleep_measured_at ON " + TABLE_SLEEP_RECORD + "(measured_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_bo_measured_at ON " + TABLE_BLOOD_OXYGEN + "(measured_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_bp_measured_at ON " + TABLE_BLOOD_PRESSURE + "(measured_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stress_measured_at ON " + TABLE_STRESS + "(measured_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_measured_at ON " + TABLE_HRV + "(measured_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_temp_measured_at ON " + TABLE_TEMPERATURE + "(measured_at)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are "<" rather than "==", so they run cumulatively; a v2 file skips this
        // block and runs only the v3 block, and a v1 file runs both in order.
        if (oldVersion < 2) {
            db.execSQL(SQL_CREATE_STEP);
            db.execSQL(SQL_CREATE_SLEEP);
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_step_measured_at ON " + TABLE_STEP_RECORD + "(measured_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sleep_measured_at ON " + TABLE_SLEEP_RECORD + "(measured_at)");
        }
        // This block adds the v3 tables and indexes, and it must stay in step with the matching
        // lines in onCreate so that upgraded and fresh databases end up with the same schema.
        if (oldVersion < 3) {
            db.execSQL(SQL_CREATE_BLOOD_OXYGEN);
            db.execSQL(SQL_CREATE_BLOOD_PRESSURE);
            db.execSQL(SQL_CREATE_STRESS);
            db.execSQL(SQL_CREATE_HRV);
            db.execSQL(SQL_CREATE_TEMPERATURE);
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_bo_measured_at ON " + TABLE_BLOOD_OXYGEN + "(measured_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_bp_measured_at ON " + TABLE_BLOOD_PRESSURE + "(measured_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_stress_measured_at ON " + TABLE_STRESS + "(measured_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_measured_at ON " + TABLE_HRV + "(measured_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_temp_measured_at ON " + TABLE_TEMPERATURE + "(measured_at)");
        }
    }
}
