/*
 * Sends the device statuses the repository lists as pending to a portal endpoint in one JSON POST,
 * then asks the repository to mark the ones the server accepted. Call setBaseUrl, and setAuthToken
 * if needed, before uploadAsync, because doUpload reads both fields when it builds the request.
 * uploadAsync runs the whole exchange on a new background thread and passes the counts and a
 * message to the callback on the main looper. Any exception inside the upload counts every pending
 * entry as failed.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把本地待同步（synced=0）的设备状态上传到设备门户，服务器收下的标记为已同步。
 *
 * - 在子线程中执行网络请求
 * - 回调在主线程执行
 * - token 非空时以 "Bearer " 前缀放入 Authorization Header
 */
public class DeviceStatusUploader {

    private static final String TAG = "DeviceStatusUploader";

    /** 上传接口，拼在 baseUrl 之后 */
    private static final String UPLOAD_PATH = "/api/device/status/batch";

    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS    = 15000;

    /** 结果回调：uploaded 为服务器收下的台数，failed 为未收下的台数 */
    public interface Callback {
        void onFinished(int uploaded, int failed, String message);
    }

    private final DeviceStatusRepository mRepo;
    private final Handler mMain;
    private String mAuthToken;
    private String mBaseUrl;

    public DeviceStatusUploader(Context context) {
        this.mRepo = new DeviceStatusRepository(context.getApplicationContext());
        // Tied to the main looper, so posted callbacks run on the UI thread whichever thread
        // creates the uploader.
        this.mMain = new Handler(Looper.getMainLooper());
    }

    public void setAuthToken(String token) {
        this.mAuthToken = token;
    }

    /** 门户地址，如 WebBrowserActivity.DEFAULT_URL */
    public void setBaseUrl(String baseUrl) {
        this.mBaseUrl = baseUrl;
    }

    public void uploadAsync(final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int uploaded = 0;
                int failed = 0;
                String msg;
                // listPending runs before the try, so only exceptions from the upload itself are
                // turned into a failure message.
                JSONArray pending = mRepo.listPending();
                try {
                    if (pending.length() == 0) {
                        msg = "无待同步数据";
                    } else {
                        uploaded = doUpload(pending);
                        // uploaded is the count the repository's markSynced returns for the
                        // accepted ids, and the rest of the batch counts as failed: 10 pending
                        // with 7 accepted gives failed = 3.
                        failed = pending.length() - uploaded;
                        msg = "成功上传 " + uploaded + " 台";
                    }
                } catch (Exception e) {
                    Log.w(TAG, "上传失败: " + e.getMessage());
                    // On any exception the whole batch is reported as failed and uploaded stays 0.
                    failed = pending.length();
                    msg = "上传失败: " + e.getMessage();
                }
                final int u = uploaded, f = failed;
                final String m = msg;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed; the result is then dropped.
                        if (cb != null) cb.onFinished(u, f, m);
                    }
                });
            }
        }, "device-status-upload").start();
    }

    private int doUpload(JSONArray pending) throws Exception {
        JSONObject body = new JSONObject();
        body.put("count", pending.length());
        body.put("devices", pending);
        HttpURLConnection conn = null;
        try {
            // The endpoint is the base URL followed directly by UPLOAD_PATH, with no separator
            // added between them.
            conn = (HttpURLConnection) new URL(mBaseUrl + UPLOAD_PATH).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            if (mAuthToken != null && !mAuthToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + mAuthToken);
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            byte[] payload = body.toString().getBytes("UTF-8");
            // Fixed-length streaming sends the body without buffering it but needs the exact byte
            // count, which is why the JSON is encoded to bytes first.
            conn.setFixedLengthStreamingMode(payload.length);
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.close();
            int code = conn.getResponseCode();
            // Any status outside 2xx becomes an exception, which uploadAsync reports as a failure
            // of the whole batch.
            if (code < 200 || code >= 300) {
                throw new RuntimeException("HTTP " + code);
            }
            // 服务器答复 {"success_ids":[deviceId...]}；只有 {"code":0} / {"success":true} 时视为整批收下
            JSONObject resp = new JSONObject(readAll(conn.getInputStream()));
            JSONArray ids = resp.optJSONArray("success_ids");
            // Without success_ids, a body with success true or code 0 marks every pending deviceId
            // as accepted, and any other body leaves ids empty. A pending entry lacking a numeric
            // deviceId makes getLong throw, which fails the upload.
            if (ids == null) {
                ids = new JSONArray();
                if (resp.optBoolean("success", false) || resp.optInt("code", -1) == 0) {
                    for (int i = 0; i < pending.length(); i++) {
                        ids.put(pending.getJSONObject(i).getLong("deviceId"));
                    }
                }
            }
            return mRepo.markSynced(ids);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        is.close();
        return new String(bos.toByteArray(), "UTF-8");
    }
}
