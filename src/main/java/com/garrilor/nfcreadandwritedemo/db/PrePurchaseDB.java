/*
 * Stores pre-purchase records in their own SQLite file through the WalletDb base and maps rows to
 * the PrePurchase data class. A record holds the product, expected price, shop, brand, links,
 * expected time, notes and category. Each public method opens the database, runs one statement and
 * closes it again, so calls do not depend on each other. Upgrading from a version below 2 adds the
 * category column when it is missing.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PrePurchaseDB extends WalletDb {
    private static final String DB_NAME = "prepurchaserecord.db";
    /**
     * Raising this makes onUpgrade run on installs whose file has an older version; onUpgrade adds
     * category for oldVersion < 2.
     */
    private static final int DB_VERSION = 2;
    public static final String TABLE_RECORDS = "prePurchase";

    public static final String COL_ID = "id";
    public static final String COL_PRODUCT_NAME = "productName";
    public static final String COL_EXPECTED_PRICE = "expectedPrice";
    public static final String COL_SHOP = "shop";
    public static final String COL_BRAND = "brand";
    public static final String COL_WEB_LINK = "webLink";
    public static final String COL_SNAPSHOT_URL = "snapshotUrl";
    public static final String COL_EXPECTED_TIME = "expectedTime";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_NOTES = "notes";
    public static final String COL_CATEGORY = "category";

    /**
     * IF NOT EXISTS lets onUpgrade rerun this statement without error when the table already
     * exists. AUTOINCREMENT keeps ids from being reused after deletes.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_RECORDS + " (" +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_PRODUCT_NAME + " TEXT, " +
            COL_EXPECTED_PRICE + " REAL, " +
            COL_SHOP + " TEXT, " +
            COL_BRAND + " TEXT, " +
            COL_WEB_LINK + " TEXT, " +
            COL_SNAPSHOT_URL + " TEXT, " +
            COL_EXPECTED_TIME + " INTEGER, " +
            COL_TIMESTAMP + " INTEGER, " +
            COL_NOTES + " TEXT, " +
            COL_CATEGORY + " TEXT" +
            ")";

    public PrePurchaseDB(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Creating the table first covers a file that lacks it: the table gets the full current
        // schema including category. hasColumn then stops the ALTER TABLE from failing with a
        // duplicate column.
        db.execSQL(CREATE_TABLE);
        if (oldVersion < 2) {
            if (!hasColumn(db, TABLE_RECORDS, COL_CATEGORY)) {
                db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COL_CATEGORY + " TEXT");
            }
        }
    }

    private boolean hasColumn(SQLiteDatabase db, String table, String col) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean found = false;
        while (c.moveToNext()) {
            if (col.equals(c.getString(c.getColumnIndex("name")))) {
                found = true;
                break;
            }
        }
        c.close();
        return found;
    }

    // 添加预购记录
    public long addPrePurchase(String productName, double expectedPrice, String shop, String brand,
                               String webLink, String snapshotUrl, long expectedTime,
                               long timestamp, String notes, String category) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails; this is the only method
        // that sets the timestamp.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_PRODUCT_NAME, productName);
        values.put(COL_EXPECTED_PRICE, expectedPrice);
        values.put(COL_SHOP, shop);
        values.put(COL_BRAND, brand);
        values.put(COL_WEB_LINK, webLink);
        values.put(COL_SNAPSHOT_URL, snapshotUrl);
        values.put(COL_EXPECTED_TIME, expectedTime);
        values.put(COL_TIMESTAMP, timestamp);
        values.put(COL_NOTES, notes);
        values.put(COL_CATEGORY, category);
        long id = db.insert(TABLE_RECORDS, null, values);
        db.close();
        return id;
    }

    // 更新预购记录（不修改TIMESTAMP）
    public int updatePrePurchase(long id, String productName, double expectedPrice, String shop,
                                 String brand, String webLink, String snapshotUrl,
                                 long expectedTime, String notes, String category) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_PRODUCT_NAME, productName);
        values.put(COL_EXPECTED_PRICE, expectedPrice);
        values.put(COL_SHOP, shop);
        values.put(COL_BRAND, brand);
        values.put(COL_WEB_LINK, webLink);
        values.put(COL_SNAPSHOT_URL, snapshotUrl);
        values.put(COL_EXPECTED_TIME, expectedTime);
        values.put(COL_NOTES, notes);
        values.put(COL_CATEGORY, category);

        // Returns the number of rows changed: 1 for an existing id, 0 when no row has that id.
        int rows = db.update(TABLE_RECORDS, values, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return rows;
    }

    // 删除预购记录
    public int deletePrePurchase(long id) {
        SQLiteDatabase db = getWritableDatabase();
        int rows = db.delete(TABLE_RECORDS, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return rows;
    }

    // 获取所有预购记录
    public List<PrePurchase> getAllPrePurchases() {
        SQLiteDatabase db = getReadableDatabase();
        List<PrePurchase> list = new ArrayList<>();
        // Orders rows newest first by the timestamp column; when the table has no rows, an empty
        // list is returned.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_RECORDS + " ORDER BY timestamp DESC", null);
        while (cursor.moveToNext()) {
            PrePurchase p = new PrePurchase();
            // getColumnIndexOrThrow makes a missing column throw instead of reading index -1.
            p.id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
            p.productName = cursor.getString(cursor.getColumnIndexOrThrow(COL_PRODUCT_NAME));
            p.expectedPrice = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_EXPECTED_PRICE));
            p.shop = cursor.getString(cursor.getColumnIndexOrThrow(COL_SHOP));
            p.brand = cursor.getString(cursor.getColumnIndexOrThrow(COL_BRAND));
            p.webLink = cursor.getString(cursor.getColumnIndexOrThrow(COL_WEB_LINK));
            p.snapshotUrl = cursor.getString(cursor.getColumnIndexOrThrow(COL_SNAPSHOT_URL));
            p.expectedTime = cursor.getLong(cursor.getColumnIndexOrThrow(COL_EXPECTED_TIME));
            p.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIMESTAMP));
            p.notes = cursor.getString(cursor.getColumnIndexOrThrow(COL_NOTES));
            p.category = cursor.getString(cursor.getColumnIndexOrThrow(COL_CATEGORY));
            list.add(p);
        }
        cursor.close();
        db.close();
        return list;
    }

    // 数据类
    public static class PrePurchase {
        /**
         * Public mutable fields, one per table column, filled in by getAllPrePurchases.
         */
        public long id;
        public String productName;
        public double expectedPrice;
        public String shop;
        public String brand;
        public String webLink;
        public String snapshotUrl;
        public long expectedTime;
        public long timestamp;
        public String notes;
        public String category;
    }
}
