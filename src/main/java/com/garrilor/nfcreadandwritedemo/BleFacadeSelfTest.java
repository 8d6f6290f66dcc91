/*
 * Runs a one-shot check of the BLE facade on a background thread, one step after another. It waits
 * while the plugin is loading, then runs a timed scan. It connects to the first device seen, asks
 * for its battery level and closes the connection. Each step stops at its first FAIL. Watch
 * callbacks arrive on other threads and hand results back through CountDownLatch objects. Every
 * message goes through line() into a shared StringBuilder, which flush() writes to the report file
 * on every exit path.
 */
package com.garrilor.nfcreadandwritedemo;

import android.content.Context;
import android.util.Log;

import com.garrilor.bleapi.CRPBleClient;
import com.garrilor.bleapi.conn.CRPBleConnection;
import com.garrilor.bleapi.conn.CRPBleDevice;
import com.garrilor.bleapi.conn.listener.CRPBleConnectionStateListener;
import com.garrilor.bleapi.conn.listener.CRPDeviceBatteryListener;
import com.garrilor.bleapi.scan.bean.CRPScanDevice;
import com.garrilor.bleapi.scan.callback.CRPScanCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * BLE 门面（com.garrilor.bleapi）自检工具。
 * <p>
 * 在 {@link NfcApp#onCreate()} 的 DEBUG 构建下异步启动：通过 {@link CRPBleClient} 等待插件就绪 →
 * 读取状态 → 短扫描 → getBleDevice → 连接并查询电量 → 关闭连接，各步骤结果写入 Logcat
 * （tag = BleFacadeSelfTest）和 {@code getExternalFilesDir(null)/ble-facade-selftest.txt}。
 */
public final class BleFacadeSelfTest {

    private static final String TAG = "BleFacadeSelfTest";

    /**
     * Timing bounds: the plugin wait polls for up to 90 s, and each callback wait lasts 5 s. The
     * scan wait is SCAN_MS + CALLBACK_WAIT_MS = 8000 ms.
     */
    private static final long PLUGIN_WAIT_MS = 90_000;
    private static final long SCAN_MS = 3_000;
    private static final long CALLBACK_WAIT_MS = 5_000;

    /** One report buffer per process; each run overwrites the previous report file. */
    private static final StringBuilder REPORT = new StringBuilder();

    private BleFacadeSelfTest() { }

    /**
     * Runs on its own thread because it waits for the plugin and for the watch's callbacks. Any
     * uncaught throwable is still appended and flushed.
     */
    public static void runAsync(Context context) {
        // Catching Throwable means a crash inside any step still ends up in the report file, not
        // only in Logcat.
        new Thread(() -> {
            try {
                run(context);
            } catch (Throwable t) {
                Log.e(TAG, "自检异常", t);
                line("自检异常: " + t);
                flush(context);
            }
        }, "ble-facade-selftest").start();
    }

    private static void run(Context context) throws Exception {
        // Clears the output of an earlier run in this process, so the file holds only this run.
        REPORT.setLength(0);
        line("================ BLE 门面自检 ================");
        line("时间        : " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        line("");

        // ---------- 1. 状态 ----------
        line("---- [1/5] CRPBleClient 状态 ----");
        CRPBleClient client = CRPBleClient.create(context);
        line("OK  isReady=" + client.isReady() + " isPluginLoading=" + client.isPluginLoading()
                + " progress=" + client.getPluginProgress());
        line("");

        // ---------- 2. 等待插件 ----------
        line("---- [2/5] 等待 BLE 插件就绪 ----");
        long t0 = System.currentTimeMillis();
        // Starting from MIN_VALUE makes the first poll always print, even when progress is still
        // -1 (unknown).
        int lastProgress = Integer.MIN_VALUE;
        // Only a load in progress is waited for; a failed one is reported with its hint.
        while (!client.isReady() && client.isPluginLoading()
                && System.currentTimeMillis() - t0 < PLUGIN_WAIT_MS) {
            int p = client.getPluginProgress();
            if (p != lastProgress) {
                line("    加载中 " + p + "%");
                lastProgress = p;
            }
            Thread.sleep(200);
        }
        // The loop ends when the plugin is ready, when loading stops (failed), or after 90 s.
        // Every case except ready ends the check here.
        if (!client.isReady()) {
            line("FAIL 插件未就绪: " + client.getPluginErrorBrief() + " / " + client.getPluginError());
            flush(context);
            return;
        }
        line("OK  插件就绪，耗时 " + (System.currentTimeMillis() - t0) + " ms");
        line("");

        // ---------- 3. 短扫描 ----------
        line("---- [3/5] 扫描 " + (SCAN_MS / 1000) + " 秒 ----");
        // Keyed by MAC address, so repeated sightings replace the entry with the newest one, while
        // insertion order keeps the first-seen order. For example, A, A, B, A gives two devices
        // and four sightings.
        final Map<String, CRPScanDevice> seen = new LinkedHashMap<>();
        // A one-element array, because the anonymous callback cannot assign to a local variable.
        final int[] sightings = {0};
        final CountDownLatch scanDone = new CountDownLatch(1);
        boolean started = client.scanDevice(new CRPScanCallback() {
            @Override
            public void onScanning(CRPScanDevice scanDevice) {
                // Scan callbacks come from another thread than run(), which reads the map later
                // under the same lock.
                synchronized (seen) {
                    sightings[0]++;
                    seen.put(scanDevice.getDevice().getAddress(), scanDevice);
                }
            }

            @Override
            public void onScanComplete(List<CRPScanDevice> devices) {
                line("    onScanComplete: " + devices.size() + " 台");
                scanDone.countDown();
            }
        }, SCAN_MS);
        if (!started) {
            line("FAIL scanDevice 返回 false（蓝牙未开启？）");
            flush(context);
            return;
        }
        // Another scanner's cancelScan stops this scan too; what was seen so far still counts.
        if (!scanDone.await(SCAN_MS + CALLBACK_WAIT_MS, TimeUnit.MILLISECONDS)) {
            line("WARN 未收到 onScanComplete");
        }
        String mac;
        synchronized (seen) {
            for (CRPScanDevice d : seen.values()) {
                line("    " + d.getName() + "  " + d.getDevice().getAddress() + "  " + d.getRssi() + " dBm");
            }
            line((seen.isEmpty() ? "FAIL " : "OK  ") + "发现 " + seen.size() + " 台设备，"
                    + sightings[0] + " 次广播");
            if (seen.isEmpty()) {
                flush(context);
                return;
            }
            // The device that was seen first becomes the connection target.
            mac = seen.keySet().iterator().next();
        }
        line("");

        // ---------- 4. getBleDevice ----------
        line("---- [4/5] getBleDevice ----");
        CRPBleDevice device = client.getBleDevice(mac);
        line((mac.equals(device.getMacAddress()) ? "OK  " : "FAIL ") + "getBleDevice(" + mac + "): name="
                + device.getName() + " mac=" + device.getMacAddress() + " connected=" + device.isConnected());
        // Expects a malformed MAC to still return a device object, with connect() returning null.
        CRPBleDevice bad = client.getBleDevice("not-a-mac");
        line((bad != null && bad.connect() == null ? "OK  " : "FAIL ")
                + "无效 MAC 得到占位设备（connect() 为 null）");
        line("");

        // ---------- 5. 连接 ----------
        line("---- [5/5] 连接 / 电量 / 断开 ----");
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        final CountDownLatch battery = new CountDownLatch(1);
        CRPBleConnection conn = device.connect();
        if (conn == null) {
            line("FAIL connect() 返回 null");
            flush(context);
            return;
        }
        // The listeners are attached after connect() returns. State 2 releases the connected
        // latch, and state 0 releases the disconnected latch.
        conn.setConnectionStateListener(new CRPBleConnectionStateListener() {
            @Override
            public void onConnectionStateChange(int state) {
                line("    连接状态 -> " + state);
                if (state == 2) connected.countDown();
                if (state == 0) disconnected.countDown();
            }
        });
        conn.setDeviceBatteryListener(new CRPDeviceBatteryListener() {
            @Override
            public void onDeviceBattery(int level) {
                line("    电量 " + level + "%");
                battery.countDown();
            }
        });
        // On timeout the connection is still closed before the report is written.
        if (!connected.await(CALLBACK_WAIT_MS, TimeUnit.MILLISECONDS)) {
            line("FAIL 未连接上 " + mac);
            conn.close();
            flush(context);
            return;
        }
        line("OK  已连接，isConnected=" + device.isConnected());
        // Sent only after state 2 has arrived, so the query goes to a connected watch.
        conn.queryDeviceBattery();
        line(battery.await(CALLBACK_WAIT_MS, TimeUnit.MILLISECONDS)
                ? "OK  电量回调到达宿主" : "FAIL 未收到电量回调");
        // close() should lead to state 0, which the disconnected latch waits for.
        conn.close();
        line(disconnected.await(CALLBACK_WAIT_MS, TimeUnit.MILLISECONDS)
                ? "OK  close() 后已断开" : "FAIL close() 后未报告断开");

        line("");
        line("================ 自检结束 ================");
        flush(context);
    }

    // ------------------------------- helpers -------------------------------

    private static void line(String s) {
        // Locked because scan and connection callbacks call line() from their own threads.
        synchronized (REPORT) {
            REPORT.append(s).append('\n');
        }
        Log.i(TAG, s);
    }

    /**
     * Copies the text under the lock, then writes it outside the lock so that file I/O never
     * blocks line().
     */
    private static void flush(Context context) {
        String report;
        synchronized (REPORT) {
            report = REPORT.toString();
        }
        PluginSelfTest.writeReport(context, TAG, "ble-facade-selftest.txt", report);
    }
}
