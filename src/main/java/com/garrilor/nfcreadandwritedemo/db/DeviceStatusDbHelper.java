/*
 * Defines the SQLite schema for device_status, which holds one current-state row per device, and
 * device_event, which holds a log of events. It creates both tables and their two indexes in one
 * database file.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 设备状态本地数据库
 * 两张表：device_status（当前状态）+ device_event（事件）
 */
public class DeviceStatusDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "device_status.db";
    public static final int DB_VERSION = 1;

    public static final String TABLE_STATUS = "device_status";
    public static final String TABLE_EVENT = "device_event";

    public static final String COL_ID = "id";
    public static final String COL_DEVICE_ID = "device_id";
    public static final String COL_CODE = "code";
    public static final String COL_NAME = "name";
    public static final String COL_STATUS_JSON = "status_json";
    public static final String COL_ONLINE = "online";
    public static final String COL_UPDATED_AT = "updated_at";
    public static final String COL_SYNCED = "synced";
    public static final String COL_SOURCE = "source";

    public static final String COL_ACTION = "action";
    public static final String COL_DETAIL = "detail";
    public static final String COL_CREATED_AT = "created_at";

    private static final String SQL_CREATE_STATUS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_STATUS + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_DEVICE_ID + " INTEGER NOT NULL UNIQUE, " +
                    COL_CODE + " TEXT, " +
                    COL_NAME + " TEXT, " +
                    COL_STATUS_JSON + " TEXT, " +
                    COL_ONLINE + " INTEGER DEFAULT 1, " +
                    COL_UPDATED_AT + " INTEGER, " +
                    COL_SYNCED + " INTEGER DEFAULT 0, " +
                    COL_SOURCE + " TEXT" +
                    ")";

    private static final String SQL_CREATE_EVENT =
            "CREATE TABLE IF NOT EXISTS " + TABLE_EVENT + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_DEVICE_ID + " INTEGER, " +
                    COL_ACTION + " TEXT, " +
                    COL_DETAIL + " TEXT, " +
                    COL_CREATED_AT + " INTEGER, " +
                    COL_SYNCED + " INTEGER DEFAULT 0" +
                    ")";

    private static final String SQL_INDEX_EVENT_DEVICE =
            "CREATE INDEX IF NOT EXISTS idx_event_device ON " + TABLE_EVENT + "(" +
                    COL_DEVICE_ID + ", " + COL_CREATED_AT + ")";

    /**
     * Indexes the synced flag that the pending queries filter on (synced=0).
     */
    private static final String SQL_INDEX_STATUS_SYNCED =
            "CREATE INDEX IF NOT EXISTS idx_status_synced ON " + TABLE_STATUS + "(" + COL_SYNCED + ")";

    public DeviceStatusDbHelper(Context context) {
        // The application context is kept instead of the caller's, so the helper does not hold on
        // to an Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_STATUS);
        db.execSQL(SQL_CREATE_EVENT);
        db.execSQL(SQL_INDEX_STATUS_SYNCED);
        db.execSQL(SQL_INDEX_EVENT_DEVICE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every statement uses IF NOT EXISTS, so an upgrade only adds missing tables or indexes.
        // Columns of existing tables are left unchanged, and a schema change would need its own
        // steps here.
        db.execSQL(SQL_CREATE_STATUS);
        db.execSQL(SQL_CREATE_EVENT);
        db.execSQL(SQL_INDEX_STATUS_SYNCED);
        db.execSQL(SQL_INDEX_EVENT_DEVICE);
    }
}
