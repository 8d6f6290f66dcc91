/*
 * Keeps purchase records in a separate SQLite file through WalletDb, and provides methods to
 * append a row and to count rows. Each record holds a web link, snapshot URL, caption, time, shop
 * and brand.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PurchaseDB extends WalletDb {
    private static final String DB_NAME = "purchaserecord.db";
    private static final int DB_VERSION = 1;
    /**
     * The constant names differ from the stored column names (COL_URL is webLink, COL_TITLE is
     * caption); the SQL in this class goes through the constants.
     */
    public static final String TABLE_RECORDS = "memorableMoments";

    public static final String COL_URL = "webLink";
    public static final String COL_THUMB = "snapshotUrl";
    public static final String COL_TITLE = "caption";
    public static final String COL_TIME = "timestamp";
    public static final String COL_SHOP = "shop";
    public static final String COL_BRAND = "brand";

    /**
     * No key column is declared, so rows have only SQLite's implicit rowid and duplicate records
     * are allowed.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_RECORDS + " (" +
            COL_URL + " TEXT," +
            COL_THUMB + " TEXT," +
            COL_TITLE + " TEXT," +
            COL_TIME + " INTEGER," +
            COL_SHOP + " TEXT," +
            COL_BRAND + " TEXT" +
            ")";

    public PurchaseDB(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only recreates a missing table; existing rows and columns are left unchanged.
        db.execSQL(CREATE_TABLE);
    }

    public void addRecord(String webLink, String snapshotUrl, String caption, long timestamp, String brand, String shop) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(COL_URL, webLink);
        v.put(COL_THUMB, snapshotUrl);
        v.put(COL_TITLE, caption);
        v.put(COL_TIME, timestamp);
        v.put(COL_BRAND, brand);
        v.put(COL_SHOP, shop);
        // The row id from insert is not returned to the caller.
        db.insert(TABLE_RECORDS, null, v);
        db.close();
    }

    public int count() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_RECORDS, null);
        int n = 0;
        // COUNT(*) yields exactly one row, so moveToFirst succeeds and n takes the table's row
        // count.
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }
}
