/*
 * Keeps one person's profile in a single-row table in its own database file, and passes the file
 * name and version to WalletDb. Each write first calls ensureRow, which runs the create statement,
 * inserts the id-1 placeholder row if it is missing, and then updates only that row. getAccount
 * ensures only the table, so it returns an empty map until some write has created the row. Each
 * public method closes the database in finally.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地账户表。
 *
 * <p>整部 APP 只存在<b>唯一一人</b>的资料，用单行表 account 表示：
 * <ul>
 *   <li>id 固定为 1（CHECK 约束强转单行）</li>
 *   <li>username：登录账号</li>
 *   <li>role：角色</li>
 *   <li>其余 11 个字段（name / age / ... / notes）为本地资料，另有 detailNotes 存详细病历 JSON</li>
 * </ul>
 *
 * <p>独立 db 文件（accountrecord.db）。
 */
public class AccountDB extends WalletDb {

    public static final String COL_ID          = "id";
    public static final String COL_USERNAME    = "username";
    public static final String COL_ROLE        = "role";
    public static final String COL_NAME        = "name";
    public static final String COL_AGE         = "age";
    public static final String COL_GENDER      = "gender";
    public static final String COL_HEIGHT      = "height";
    public static final String COL_WEIGHT      = "weight";
    public static final String COL_PHONE       = "phone";
    public static final String COL_EMERGENCY   = "emergencyContact";
    public static final String COL_BLOOD       = "bloodType";
    public static final String COL_ALLERGIES   = "allergies";
    public static final String COL_CHRONIC     = "chronicDiseases";
    public static final String COL_NOTES        = "notes";
    public static final String COL_DETAIL_NOTES  = "detailNotes";

    public static final String TABLE_ACCOUNT = "account";
    private static final int DB_VERSION = 4;
    private static final String DB_NAME = "accountrecord.db";


    /** 15 列完整建表 SQL；onCreate / onUpgrade / ensureTable 三处共用同一份。 */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNT + " ("
                    + COL_ID        + " INTEGER PRIMARY KEY CHECK (" + COL_ID + " = 1), "
                    + COL_USERNAME   + " TEXT, "
                    + COL_ROLE      + " TEXT, "
                    + COL_NAME       + " TEXT, "
                    + COL_AGE       + " TEXT, "
                    + COL_GENDER    + " TEXT, "
                    + COL_HEIGHT    + " TEXT, "
                    + COL_WEIGHT    + " TEXT, "
                    + COL_PHONE     + " TEXT, "
                    + COL_EMERGENCY + " TEXT, "
                    + COL_BLOOD     + " TEXT, "
                    + COL_ALLERGIES + " TEXT, "
                    + COL_CHRONIC   + " TEXT, "
                    + COL_NOTES     + " TEXT, "
                    + COL_DETAIL_NOTES + " TEXT"
                    + ")";

    public AccountDB(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 幂等：无论从哪个版本来，都确保表存在（可安全多次执行）
        db.execSQL(CREATE_TABLE);
        // Databases from before version 3 also have their users table dropped.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS users");
        }
        // v4：确保 detailNotes 列存在（可安全多次执行）
        if (!hasColumn(db, TABLE_ACCOUNT, COL_DETAIL_NOTES)) {
            // The CREATE above runs first, so the table exists here. A table it just created
            // already has detailNotes, while one kept from an older version without that column
            // gets an empty TEXT column added.
            db.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + COL_DETAIL_NOTES + " TEXT");
        }
    }

    private boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean found = false;
        while (c.moveToNext()) {
            if (column.equals(c.getString(c.getColumnIndex("name")))) {
                found = true;
                break;
            }
        }
        c.close();
        return found;
    }

    /** 确保表一定存在。 */
    private void ensureTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /** 确保唯一一行存在（首次调用时插入空行占位）。 */
    private void ensureRow(SQLiteDatabase db) {
        ensureTable(db);
        // Only id 1 is looked up, and the CHECK constraint allows no other id, so at most one row
        // ever exists.
        Cursor c = db.rawQuery(
                "SELECT " + COL_ID + " FROM " + TABLE_ACCOUNT + " WHERE " + COL_ID + "=1", null);
        boolean exists = c.moveToFirst();
        c.close();
        if (!exists) {
            // The placeholder holds NULL in every other column, which getAccount reports as empty
            // strings.
            ContentValues v = new ContentValues();
            v.put(COL_ID, 1);
            db.insert(TABLE_ACCOUNT, null, v);
        }
    }

    /** 需要覆盖写入的资料字段（username / role 不在此列表，保持原值）。 */
    public static final String[] PROFILE_COLS = {
            COL_NAME, COL_AGE, COL_GENDER, COL_HEIGHT, COL_WEIGHT, COL_PHONE,
            COL_EMERGENCY, COL_BLOOD, COL_ALLERGIES, COL_CHRONIC, COL_NOTES
    };

    /** 把详细病历 JSON 写入 detailNotes 列（null 存为空串）。 */
    public void saveDetailNotes(String json) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // ensureRow is needed because the update alone changes nothing while row 1 does not
            // exist yet.
            ensureRow(db);
            ContentValues v = new ContentValues();
            v.put(COL_DETAIL_NOTES, json != null ? json : "");
            db.update(TABLE_ACCOUNT, v, COL_ID + "=1", null);
        } finally { db.close(); }
    }

    /** 按列名把 11 项本地资料写库。未传或为 null 的 key 不覆盖原值。 */
    public void saveProfile(Map<String, String> fields) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ensureRow(db);
            ContentValues v = new ContentValues();
            // Only the eleven PROFILE_COLS are read from the map, so username, role, detailNotes
            // and unknown keys are ignored; for example, {name: A, phone: null, role: x} writes
            // only name. A null map throws NullPointerException.
            for (String col : PROFILE_COLS) {
                if (fields.containsKey(col) && fields.get(col) != null) {
                    v.put(col, fields.get(col));
                }
            }
            // SQLiteDatabase rejects an update with no values, so the update is skipped when
            // nothing qualified; the placeholder row has still been created by ensureRow.
            if (v.size() > 0) db.update(TABLE_ACCOUNT, v, COL_ID + "=1", null);
        } finally { db.close(); }
    }

    /**
     * 读出唯一一行资料。
     *
     * @return 列名 → 值的映射（不含 id，NULL 值为空串）；无数据时为空映射。
     */
    public Map<String, String> getAccount() {
        Map<String, String> map = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            ensureTable(db);
            Cursor c = db.rawQuery(
                    "SELECT * FROM " + TABLE_ACCOUNT + " WHERE " + COL_ID + "=1", null);
            if (c.moveToFirst()) {
                // Every column but id is copied under its cursor name, so the map also carries
                // username, role and detailNotes besides the eleven profile fields.
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String name = c.getColumnName(i);
                    if (COL_ID.equals(name)) continue;
                    map.put(name, c.isNull(i) ? "" : c.getString(i));
                }
            }
            c.close();
        } finally { db.close(); }
        return map;
    }
}
