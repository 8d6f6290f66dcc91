/*
 * Stores saved moments (web link, snapshot link, caption, timestamp, shop, brand) as rows of one
 * SQLite table and reports how many rows exist. The file location comes from WalletDb's path
 * resolution. Each write or count opens the database through the helper, runs one statement and
 * closes it again before returning.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 写入/读取值 时间胶囊
 */
public class TimeCapsuleDB extends WalletDb {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database file.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "watchrecord.db";
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS memorableMoments (" +
                    "webLink TEXT," +
                    "snapshotUrl TEXT," +
                    "caption TEXT," +
                    "timestamp INTEGER," +
                    "shop TEXT," +
                    "brand TEXT)";
    public static final String TABLE_RECORDS = "memorableMoments";
    public static final String COL_URL = "webLink";
    public static final String COL_THUMB = "snapshotUrl";
    public static final String COL_TITLE = "caption";
    public static final String COL_TIME = "timestamp";
    public static final String COL_SHOP = "shop";
    public static final String COL_BRAND = "brand";


    public TimeCapsuleDB(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override public void onCreate(SQLiteDatabase db) { db.execSQL(CREATE_TABLE); }
    /**
     * Runs the same IF NOT EXISTS statement, so an existing table keeps its rows and only a
     * missing table is created.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { db.execSQL(CREATE_TABLE); }

    /**
     * Inserts one row. The table has no key or unique constraint, so two calls with equal values
     * store two rows. The arguments come brand before shop, the reverse of the column order in
     * CREATE_TABLE.
     */
    public void addRecord(String url, String thumb, String title, long time, String brand, String shop) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_URL, url);
        values.put(COL_THUMB, thumb);
        values.put(COL_TITLE, title);
        values.put(COL_TIME, time);
        values.put(COL_BRAND, brand);
        values.put(COL_SHOP, shop);
        db.insert(TABLE_RECORDS, null, values);
        db.close();
    }

    public int count() {
        SQLiteDatabase db = getReadableDatabase();
        // COUNT(*) returns exactly one row even for an empty table, so an empty table yields 0
        // through getInt.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_RECORDS, null);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        // The cursor is closed before the database it reads from.
        c.close();
        db.close();
        return count;
    }
}
