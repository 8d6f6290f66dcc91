/*
 * Moves device state between JSON and the two device tables. upsertAll, upsertOne and updateStatus
 * store a device's status row and reset its synced flag to 0, addEvent appends an event row, and
 * the read methods turn rows back into JSON. A sync pass can read listPending, send those rows,
 * then call markSynced with their device ids. Every method gets its own database from the shared
 * helper and closes it in finally, so no connection is kept between calls.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备状态仓库 —— 操作 device_status / device_event 表。
 *
 * API 约定：
 *   - upsertAll   : 批量插入或更新设备
 *   - upsertOne   : 插入或更新单个设备
 *   - updateStatus: 更新某设备的 status_json / updated_at / source，标 synced = 0；不存在时补插
 *   - addEvent    : 插入一条待同步事件
 *   - listPending : 查询所有未同步的状态变更
 *   - listEvents  : 查询最近的事件（倒序，默认 50 条）
 *   - markSynced  : 标记 synced = 1
 *   - clearAll    : 清空状态和事件
 */
public class DeviceStatusRepository {

    private static final String TAG = "DeviceStatusRepo";
    private final DeviceStatusDbHelper helper;

    public DeviceStatusRepository(Context ctx) {
        helper = new DeviceStatusDbHelper(ctx);
    }

    // ==================== 写入 ====================

    /** 批量 upsert，返回成功条数 */
    public int upsertAll(JSONArray devices, String source) {
        // Null or empty input returns 0 without opening the database. Entries that are not objects
        // are skipped, and only rows upsertOne stored are counted; for example, [{id:1}, "x",
        // {id:0}] returns 1.
        if (devices == null || devices.length() == 0) return 0;
        int count = 0;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            if (d == null) continue;
            if (upsertOne(d, source)) count++;
        }
        return count;
    }

    /** 单条 upsert */
    public boolean upsertOne(JSONObject device, String source) {
        if (device == null) return false;
        // The key comes from id, falls back to deviceId, and defaults to 0 when both are missing
        // or not numeric, so such a device is rejected below.
        long deviceId = device.optLong("id", device.optLong("deviceId", 0));
        if (deviceId <= 0) {
            Log.w(TAG, "忽略无效设备: " + device);
            return false;
        }

        String statusJson;
        // status may arrive as an object, which is serialized here, or as an already serialized
        // string. Otherwise the statusJson field is used, and {} when that is missing too.
        Object statusRaw = device.opt("status");
        if (statusRaw instanceof JSONObject) {
            statusJson = statusRaw.toString();
        } else if (statusRaw instanceof String) {
            statusJson = (String) statusRaw;
        } else {
            statusJson = device.optString("statusJson", "{}");
        }

        ContentValues cv = new ContentValues();
        cv.put(DeviceStatusDbHelper.COL_DEVICE_ID, deviceId);
        cv.put(DeviceStatusDbHelper.COL_CODE, device.optString("code", ""));
        cv.put(DeviceStatusDbHelper.COL_NAME, device.optString("name", ""));
        cv.put(DeviceStatusDbHelper.COL_STATUS_JSON, statusJson);
        // Missing fields get defaults: code and name are empty, online is true, and updated_at is
        // now when lastReportAt is absent. synced is always reset to 0 so the row shows up as
        // pending.
        cv.put(DeviceStatusDbHelper.COL_ONLINE, device.optBoolean("online", true) ? 1 : 0);
        cv.put(DeviceStatusDbHelper.COL_UPDATED_AT,
                device.optLong("lastReportAt", System.currentTimeMillis()));
        cv.put(DeviceStatusDbHelper.COL_SYNCED, 0);
        cv.put(DeviceStatusDbHelper.COL_SOURCE, source != null ? source : "page");

        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Because device_id is UNIQUE, CONFLICT_REPLACE deletes any existing row for the same
            // device and inserts this one. Every column is overwritten and the row gets a new
            // internal id; -1 means the insert failed.
            long r = db.insertWithOnConflict(
                    DeviceStatusDbHelper.TABLE_STATUS,
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
            return r != -1;
        } finally {
            db.close();
        }
    }

    /** 只更新某设备的 status_json，并标 synced=0 */
    public boolean updateStatus(long deviceId, JSONObject status, String source) {
        if (deviceId <= 0 || status == null) return false;

        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DeviceStatusDbHelper.COL_STATUS_JSON, status.toString());
            cv.put(DeviceStatusDbHelper.COL_UPDATED_AT, System.currentTimeMillis());
            cv.put(DeviceStatusDbHelper.COL_SYNCED, 0);
            cv.put(DeviceStatusDbHelper.COL_SOURCE, source != null ? source : "page");

            // Only status, time, source and the synced flag change; code, name and online keep
            // their stored values.
            int n = db.update(
                    DeviceStatusDbHelper.TABLE_STATUS,
                    cv,
                    DeviceStatusDbHelper.COL_DEVICE_ID + "=?",
                    new String[]{String.valueOf(deviceId)});

            // 如果表里还没这条设备，补插一条
            if (n == 0) {
                // For a device not yet stored, such as deviceId 7, upsertOne builds a row from
                // these three keys, with empty code and name and online true.
                JSONObject mini = new JSONObject();
                try {
                    mini.put("id", deviceId);
                    mini.put("status", status);
                    mini.put("lastReportAt", System.currentTimeMillis());
                } catch (JSONException ignore) {}
                return upsertOne(mini, source);
            }
            return n > 0;
        } finally {
            db.close();
        }
    }

    /** 插入一条待同步事件 */
    public long addEvent(long deviceId, String action, String detail) {
        // deviceId is not checked here, so events may reference devices absent from device_status.
        // The returned value is the new row id, or -1 if the insert failed.
        ContentValues cv = new ContentValues();
        cv.put(DeviceStatusDbHelper.COL_DEVICE_ID, deviceId);
        cv.put(DeviceStatusDbHelper.COL_ACTION, action != null ? action : "");
        cv.put(DeviceStatusDbHelper.COL_DETAIL, detail != null ? detail : "");
        cv.put(DeviceStatusDbHelper.COL_CREATED_AT, System.currentTimeMillis());
        cv.put(DeviceStatusDbHelper.COL_SYNCED, 0);

        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            return db.insert(DeviceStatusDbHelper.TABLE_EVENT, null, cv);
        } finally {
            db.close();
        }
    }

    /** 批量标记 synced */
    public int markSynced(JSONArray deviceIds) {
        if (deviceIds == null || deviceIds.length() == 0) return 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        int n = 0;
        try {
            for (int i = 0; i < deviceIds.length(); i++) {
                // Entries that are not numbers become 0, which matches no row because upsertOne
                // never stores ids of 0 or less. The total counts rows updated, so [3, 3] returns
                // 2 when device 3 exists.
                long id = deviceIds.optLong(i, 0);
                ContentValues cv = new ContentValues();
                cv.put(DeviceStatusDbHelper.COL_SYNCED, 1);
                n += db.update(
                        DeviceStatusDbHelper.TABLE_STATUS,
                        cv,
                        DeviceStatusDbHelper.COL_DEVICE_ID + "=?",
                        new String[]{String.valueOf(id)});
            }
        } finally {
            db.close();
        }
        return n;
    }

    /** 清空全部状态和事件，返回删除的状态条数 */
    public int clearAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            int n = db.delete(DeviceStatusDbHelper.TABLE_STATUS, null, null);
            // Events are deleted too but are not counted in the returned number.
            db.delete(DeviceStatusDbHelper.TABLE_EVENT, null, null);
            return n;
        } finally {
            db.close();
        }
    }

    // ==================== 读取 ====================

    /** 查询单条 */
    public JSONObject get(long deviceId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(
                    DeviceStatusDbHelper.TABLE_STATUS,
                    null,
                    DeviceStatusDbHelper.COL_DEVICE_ID + "=?",
                    new String[]{String.valueOf(deviceId)},
                    null, null, null);
            // Returns null when the device has no row.
            if (c.moveToFirst()) return toStatusJson(c);
            return null;
        } finally {
            if (c != null) c.close();
            db.close();
        }
    }

    /** 查询全部（返回 JSONArray，结构为元字段 + status 对象） */
    public JSONArray listAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        JSONArray arr = new JSONArray();
        try {
            c = db.query(
                    DeviceStatusDbHelper.TABLE_STATUS,
                    null, null, null, null, null,
                    DeviceStatusDbHelper.COL_DEVICE_ID + " ASC");
            while (c.moveToNext()) {
                arr.put(toStatusJson(c));
            }
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return arr;
    }

    /** 查询待同步的状态变更（synced=0） */
    public JSONArray listPending() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        JSONArray arr = new JSONArray();
        try {
            c = db.query(
                    DeviceStatusDbHelper.TABLE_STATUS,
                    null,
                    DeviceStatusDbHelper.COL_SYNCED + "=0",
                    null, null, null,
                    DeviceStatusDbHelper.COL_UPDATED_AT + " ASC");
            while (c.moveToNext()) {
                arr.put(toStatusJson(c));
            }
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return arr;
    }

    /** 查询最近的事件列表（倒序，limit 条，limit<=0 时取 50 条） */
    public JSONArray listEvents(int limit) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        JSONArray arr = new JSONArray();
        try {
            c = db.query(
                    DeviceStatusDbHelper.TABLE_EVENT,
                    null, null, null, null, null,
                    DeviceStatusDbHelper.COL_CREATED_AT + " DESC",
                    String.valueOf(limit > 0 ? limit : 50));
            while (c.moveToNext()) {
                // Each event object omits the synced flag.
                JSONObject o = new JSONObject();
                try {
                    o.put("id", c.getLong(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_ID)));
                    o.put("deviceId", c.getLong(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_DEVICE_ID)));
                    o.put("action", c.getString(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_ACTION)));
                    o.put("detail", c.getString(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_DETAIL)));
                    o.put("createdAt", c.getLong(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_CREATED_AT)));
                } catch (JSONException ignore) {}
                arr.put(o);
            }
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return arr;
    }

    /** 统计总设备数 / 待同步条数 */
    public int count() {
        return rawCount(DeviceStatusDbHelper.TABLE_STATUS, null);
    }

    public int pendingCount() {
        return rawCount(DeviceStatusDbHelper.TABLE_STATUS,
                DeviceStatusDbHelper.COL_SYNCED + "=0");
    }

    private int rawCount(String table, String where) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM " + table
                    + (where == null ? "" : " WHERE " + where), null);
            // COUNT(*) always yields one row; the 0 fallback only covers a cursor with none.
            if (c.moveToFirst()) return c.getInt(0);
            return 0;
        } finally {
            if (c != null) c.close();
            db.close();
        }
    }

    // ==================== 工具 ====================

    private JSONObject toStatusJson(Cursor c) {
        JSONObject o = new JSONObject();
        try {
            // Both id and deviceId carry device_id, not the internal row id. The keys match what
            // upsertOne reads, so an object built here can be passed back to upsertOne.
            long deviceId = c.getLong(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_DEVICE_ID));
            String statusRaw = c.getString(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_STATUS_JSON));
            o.put("id", deviceId);
            o.put("deviceId", deviceId);
            o.put("code", c.getString(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_CODE)));
            o.put("name", c.getString(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_NAME)));
            o.put("online", c.getInt(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_ONLINE)) == 1);
            o.put("lastReportAt", c.getLong(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_UPDATED_AT)));
            o.put("synced", c.getInt(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_SYNCED)) == 1);
            // A NULL code, name or source reads as null, and putting null removes the key, so such
            // fields are absent from the object.
            o.put("source", c.getString(c.getColumnIndexOrThrow(DeviceStatusDbHelper.COL_SOURCE)));
            try {
                // A NULL or unparsable status_json becomes an empty status object instead of
                // failing the whole row.
                o.put("status", new JSONObject(statusRaw != null ? statusRaw : "{}"));
            } catch (JSONException e) {
                o.put("status", new JSONObject());
            }
        } catch (JSONException ignore) {}
        return o;
    }
}
