/*
 * Uploads locally stored heart rate records that are not yet synced, then reports the outcome on
 * the main thread. uploadAsync starts a worker thread, which reads up to BATCH_LIMIT unsynced
 * records from the repository. doUpload wraps them in a JSON body and POSTs it. parseSuccessIds
 * then decides which local ids count as accepted, and only those ids are marked synced. The
 * callback always goes through a main-looper Handler with -1 when an exception occurred, 0 when
 * nothing was pending, and otherwise the number of ids marked. The token field is set from any
 * thread and read on the worker when the request is sent.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把本地未同步的心率数据上传到服务器。
 *
 * - 在子线程中执行网络请求
 * - 回调在主线程执行
 * - 支持自定义 Authorization Token
 */
public class HeartRateUploader {

    private static final String TAG = "HeartRateUploader";

    /** 上传目标 URL */
    public static String SERVER_URL = "https://health-upload.example/api/heart-rate/batch";

    /**
     * A connect over 8 s or a read stalled over 15 s throws, and uploadAsync turns that into a -1
     * result.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS    = 15000;
    /** 每次取最多多少条本地未同步数据 */
    private static final int BATCH_LIMIT = 500;

    /** 结果回调：count 为成功上传条数，message 为描述 */
    public interface Callback {
        /**
         * uploadedCount is -1 after any exception and 0 when no rows were pending; it is also 0
         * when the server answered 2xx but reported failure, because nothing was marked.
         */
        void onResult(int uploadedCount, String message);
    }

    private final HeartRateRepository mRepo;
    private final Handler mMain;
    private String mAuthToken;

    public HeartRateUploader(Context context) {
        // The application context is used so the repository keeps no reference to a shorter-lived
        // Activity.
        this.mRepo = new HeartRateRepository(context.getApplicationContext());
        // Posting to this Handler makes the callback run on the UI thread whichever thread called
        // uploadAsync.
        this.mMain = new Handler(Looper.getMainLooper());
        this.mAuthToken = null;
    }

    /**
     * 设置认证 Token
     * @param token Token 值，发送时以 "Bearer " 前缀放入 Authorization Header
     */
    public void setAuthToken(String token) {
        this.mAuthToken = token;
    }

    public void uploadAsync(final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // result stays -1 only when an exception escapes the try block.
                int result = -1;
                String msg = "unknown";
                try {
                    List<HeartRateRepository.HrRecord> unsynced = mRepo.queryUnsynced(BATCH_LIMIT);
                    if (unsynced.isEmpty()) {
                        result = 0; msg = "无待同步数据";
                    } else {
                        int uploaded = doUpload(unsynced);
                        result = uploaded;
                        msg = "成功上传 " + uploaded + " 条";
                    }
                } catch (Exception e) {
                    Log.w(TAG, "上传失败: " + e.getMessage());
                    msg = "上传失败: " + e.getMessage();
                }
                // Copying into final locals lets the anonymous Runnable capture the outcome.
                final int count = result;
                final String m = msg;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed; the upload and the marking of synced rows
                        // still happen.
                        if (cb != null) cb.onResult(count, m);
                    }
                });
            }
        }).start();
    }

    // ── 内部实现 ──────────────────────────────────────────────────────

    private int doUpload(List<HeartRateRepository.HrRecord> records) throws Exception {
        JSONArray arr = mRepo.toHrJsonArray(records);
        JSONObject body;
        try {
            body = new JSONObject();
            // device_mac comes from the first record only, which is safe because uploadAsync never
            // calls this with an empty list.
            body.put("device_mac", records.get(0).mac);
            body.put("count",      records.size());
            body.put("records",    arr);
        } catch (Exception e) {
            throw new RuntimeException("拼装请求体失败", e);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The Authorization header is left out when the token is null or empty.
            if (mAuthToken != null && !mAuthToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + mAuthToken);
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            // The body is encoded once so the fixed streaming length equals the real byte count,
            // since UTF-8 bytes can outnumber characters.
            byte[] payload = body.toString().getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(payload.length);
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.flush();
            os.close();
            // Reading the response code completes the request and waits for the status line.
            int code = conn.getResponseCode();
            String resp = readStream(conn);
            Log.d(TAG, "HTTP " + code + " resp=" + resp);
            // Any non-2xx status throws before markSynced, so those rows stay unsynced for the
            // next call.
            if (code < 200 || code >= 300) {
                throw new RuntimeException("HTTP " + code);
            }
            List<Long> successIds = parseSuccessIds(resp, records);
            mRepo.markSynced(successIds);
            // The return value is the number of ids parsed from the reply, which is the number
            // passed to markSynced.
            return successIds.size();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 解析服务器响应，提取成功入库的 id。
     * 约定服务器返回格式：{"success_ids": [1,2,3,...]} 或直接 {"code": 0}
     */
    private List<Long> parseSuccessIds(String resp, List<HeartRateRepository.HrRecord> records) {
        // For example, {"success_ids":[4,7]} gives [4,7], {"code":0} or {"success":true} gives
        // every batch id, and {"code":1} gives an empty list, so nothing is marked.
        List<Long> ids = new ArrayList<>();
        if (resp == null || resp.length() == 0) {
            // 空响应视为全部成功（宽容策略）
            for (HeartRateRepository.HrRecord r : records) ids.add(r.id);
            return ids;
        }
        try {
            JSONObject o = new JSONObject(resp);
            if (o.has("success_ids")) {
                // A present but non-array success_ids yields an empty list rather than falling
                // back to the whole batch.
                JSONArray a = o.optJSONArray("success_ids");
                if (a != null) {
                    for (int i=0; i<a.length(); i++) ids.add(a.getLong(i));
                }
            } else {
                // 通用 code=0 或 {"success":true} 都算整批成功
                if (o.optBoolean("success", false) || o.optInt("code", -1) == 0) {
                    for (HeartRateRepository.HrRecord r : records) ids.add(r.id);
                } else {
                    Log.w(TAG, "服务器返回失败: " + resp);
                }
            }
        } catch (Exception e) {
            // 非 JSON 响应，视为全部成功
            for (HeartRateRepository.HrRecord r : records) ids.add(r.id);
        }
        return ids;
    }

    /**
     * Reads the body into memory and decodes it as UTF-8; any exception returns "", which
     * parseSuccessIds treats as the whole batch succeeding.
     */
    private String readStream(HttpURLConnection conn) {
        InputStream is = null;
        try {
            is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            // Close errors are ignored so they cannot replace the body that was already read.
            if (is != null) try { is.close(); } catch (Exception ig) {}
        }
    }
}
