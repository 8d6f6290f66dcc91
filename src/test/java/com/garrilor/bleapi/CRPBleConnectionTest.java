/*
 * Robolectric tests that drive the BLE client exposed by NfcApp, using a stub server started once
 * for the class. The first test scans, connects and checks that each measurement, history query
 * and battery call reaches a listener through a proxy that records every callback into mHeard.
 * next() then consumes that queue in order and drops events that don't match. The second test
 * reruns NfcApp's facade self-test and checks the report file it writes.
 */
package com.garrilor.bleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.garrilor.bleapi.conn.CRPBleConnection;
import com.garrilor.bleapi.conn.bean.CRPBloodOxygenInfo;
import com.garrilor.bleapi.conn.bean.CRPBloodPressureInfo;
import com.garrilor.bleapi.conn.bean.CRPHeartRateInfo;
import com.garrilor.bleapi.conn.bean.CRPHistoryBloodOxygenInfo;
import com.garrilor.bleapi.conn.bean.CRPHistoryBloodPressureInfo;
import com.garrilor.bleapi.conn.bean.CRPHistoryHeartRateInfo;
import com.garrilor.bleapi.conn.bean.CRPHistoryStressInfo;
import com.garrilor.bleapi.conn.bean.CRPHrvInfo;
import com.garrilor.bleapi.conn.bean.CRPMovementHeartRateInfo;
import com.garrilor.bleapi.conn.bean.CRPStepInfo;
import com.garrilor.bleapi.conn.bean.CRPTempInfo;
import com.garrilor.bleapi.conn.bean.CRPTimingStressInfo;
import com.garrilor.bleapi.conn.listener.CRPBleConnectionStateListener;
import com.garrilor.bleapi.conn.listener.CRPBloodOxygenChangeListener;
import com.garrilor.bleapi.conn.listener.CRPBloodPressureChangeListener;
import com.garrilor.bleapi.conn.listener.CRPDeviceBatteryListener;
import com.garrilor.bleapi.conn.listener.CRPHeartRateChangeListener;
import com.garrilor.bleapi.conn.listener.CRPHrvChangeListener;
import com.garrilor.bleapi.conn.listener.CRPSleepChangeListener;
import com.garrilor.bleapi.conn.listener.CRPStepChangeListener;
import com.garrilor.bleapi.conn.listener.CRPStressListener;
import com.garrilor.bleapi.conn.listener.CRPTempChangeListener;
import com.garrilor.bleapi.conn.type.CRPHistoryDay;
import com.garrilor.bleapi.scan.bean.CRPScanDevice;
import com.garrilor.bleapi.scan.callback.CRPScanCallback;
import com.garrilor.nfcreadandwritedemo.BleFacadeSelfTest;
import com.garrilor.nfcreadandwritedemo.NfcApp;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CRPBleConnectionTest {

    /**
     * Each entry is {"method/FirstParamSimpleName", args}; JUnit creates a new test instance for
     * each test, so the queue starts empty.
     */
    private final BlockingQueue<Object[]> mHeard = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Before
    public void bluetoothOn() {
        // Each test starts with the shadow Bluetooth adapter enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static CRPBleClient readyClient() throws InterruptedException {
        CRPBleClient client = NfcApp.getInstance().getBleClient();
        // Polls every 100 ms and gives up after 901 rounds, about 90 s, reporting the client's
        // plugin error.
        for (int i = 0; !client.isReady(); i++) {
            if (i > 900) fail("plugin not ready: " + client.getPluginError());
            // a call through the client starts a failed load again
            if (!client.isPluginLoading()) client.cancelScan();
            Thread.sleep(100);
        }
        return client;
    }

    /** The next callback of that name and first parameter type; its arguments. */
    private Object[] next(String callback) throws InterruptedException {
        // Waits up to 5 s for each event; events with other keys are discarded, so an expected
        // event that arrived earlier than asked for is lost.
        for (Object[] e; (e = mHeard.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e[0].equals(callback)) return (Object[]) e[1];
        }
        throw new AssertionError("no " + callback);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> nextList(String callback) throws InterruptedException {
        // Unchecked cast of the first argument; the list must be non-empty, with the callback name
        // as the failure message.
        List<T> l = (List<T>) next(callback)[0];
        assertFalse(callback, l.isEmpty());
        return l;
    }

    private static <T> T last(List<T> l) {
        // Safe on lists from nextList, which has already asserted they are non-empty.
        return l.get(l.size() - 1);
    }

    /**
     * Each start/sync/query on a watch connection reaches the listener set for it, with beans
     * whose getters read the watch's values; battery subscription keeps reporting.
     */
    @Test
    public void eachCallReachesItsListenerWithTheWatchsValues() throws Exception {
        CRPBleClient client = readyClient();
        BlockingQueue<CRPScanDevice> seen = new LinkedBlockingQueue<>();
        assertTrue(client.scanDevice(new CRPScanCallback() {
            @Override
            public void onScanning(CRPScanDevice d) {
                seen.add(d);
            }

            @Override
            public void onScanComplete(List<CRPScanDevice> devices) {
            }
        }, 2000));
        // The first device reported while scanning, within 5 s.
        CRPScanDevice d = seen.poll(5, TimeUnit.SECONDS);
        assertNotNull(d);
        String mac = d.getDevice().getAddress();
        // Looking up the device by its address must give back an object with the same MAC.
        assertEquals(mac, client.getBleDevice(mac).getMacAddress());

        CRPBleConnection conn = client.getBleDevice(mac).connect();
        Class<?>[] listeners = {CRPBleConnectionStateListener.class, CRPHeartRateChangeListener.class,
                CRPBloodPressureChangeListener.class, CRPBloodOxygenChangeListener.class,
                CRPTempChangeListener.class, CRPStressListener.class, CRPHrvChangeListener.class,
                CRPStepChangeListener.class, CRPSleepChangeListener.class, CRPDeviceBatteryListener.class};
        // A single object implements all ten listener interfaces, so every callback lands in
        // mHeard. equals and hashCode answer by identity so the object behaves when stored by the
        // connection.
        Object all = Proxy.newProxyInstance(getClass().getClassLoader(), listeners, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? (Object) (p == a[0]) : (Object) System.identityHashCode(p);
            }
            // Keying on the first parameter type tells overloads apart, e.g.
            // onMeasureComplete/CRPHeartRateInfo versus onMeasureComplete/CRPBloodPressureInfo.
            mHeard.add(new Object[]{m.getName() + "/" + m.getParameterTypes()[0].getSimpleName(), a});
            return null;
        });
        conn.setConnectionStateListener((CRPBleConnectionStateListener) all);
        // Skips state reports until one carries 2; the other listeners are set only after that.
        while ((int) next("onConnectionStateChange/int")[0] != 2) { }
        conn.setHeartRateChangeListener((CRPHeartRateChangeListener) all);
        conn.setBloodPressureChangeListener((CRPBloodPressureChangeListener) all);
        conn.setBloodOxygenChangeListener((CRPBloodOxygenChangeListener) all);
        conn.setTempChangeListener((CRPTempChangeListener) all);
        conn.setStressListener((CRPStressListener) all);
        conn.setHrvChangeListener((CRPHrvChangeListener) all);
        conn.setStepChangeListener((CRPStepChangeListener) all);
        conn.setSleepChangeListener((CRPSleepChangeListener) all);
        conn.setDeviceBatteryListener((CRPDeviceBatteryListener) all);
        conn.syncTime();

        conn.startMeasureOnceHeartRate();
        // Each start is followed by its own measurement callback before the next step.
        CRPHeartRateInfo hr = (CRPHeartRateInfo) next("onMeasureComplete/CRPHeartRateInfo")[0];
        assertEquals(CRPHistoryDay.TODAY, hr.getHistoryDay());
        assertFalse(hr.isAllDay());
        conn.queryHistoryHeartRate();
        // The newest history entry must be the reading just taken: same start time in ms and the
        // same first heart rate.
        CRPHistoryHeartRateInfo hrLast = last(this.<CRPHistoryHeartRateInfo>nextList("onHistoryHeartRate/List"));
        assertEquals(hr.getStartTime(), hrLast.getDate().getTime());
        assertEquals((int) hr.getHeartRateList().get(0), hrLast.getHr());
        // Consumed after the history list, so this depends on onHistoryHeartRate arriving first;
        // otherwise next would have discarded the workout list.
        CRPMovementHeartRateInfo workout = this.<CRPMovementHeartRateInfo>nextList("onMovementHeartRate/List").get(0);
        assertTrue(workout.getEndTime() > workout.getStartTime());

        conn.startMeasureBloodPressure();
        CRPBloodPressureInfo bp = (CRPBloodPressureInfo) next("onMeasureComplete/CRPBloodPressureInfo")[0];
        conn.queryHistoryBloodPressure();
        CRPHistoryBloodPressureInfo bpLast = last(this.<CRPHistoryBloodPressureInfo>nextList("onHistoryBloodPressure/List"));
        assertEquals(bp.getStartTime(), bpLast.getDate().getTime());
        // Systolic must exceed diastolic.
        assertTrue(bpLast.getSbp() > bpLast.getDbp());

        conn.startMeasureBloodOxygen();
        CRPBloodOxygenInfo bo = (CRPBloodOxygenInfo) next("onMeasureComplete/CRPBloodOxygenInfo")[0];
        conn.queryHistoryBloodOxygen();
        CRPHistoryBloodOxygenInfo boLast = last(this.<CRPHistoryBloodOxygenInfo>nextList("onHistoryBloodOxygen/List"));
        // The latest history value must equal the first value of the measurement.
        assertEquals((int) bo.getList().get(0), boLast.getBo());

        conn.startMeasureStress();
        CRPTimingStressInfo st = (CRPTimingStressInfo) next("onMeasureComplete/CRPTimingStressInfo")[0];
        conn.queryHistoryStress();
        CRPHistoryStressInfo stLast = last(this.<CRPHistoryStressInfo>nextList("onHistoryStress/List"));
        // The latest history value must equal the last value of the timed measurement.
        assertEquals((int) last(st.getList()), stLast.getStress());

        conn.startMeasureTemp();
        CRPTempInfo t = (CRPTempInfo) next("onMeasureComplete/CRPTempInfo")[0];
        // The first reading must be above 30.
        float measured = t.getTempList().get(0);
        assertTrue(measured > 30f);
        conn.queryLast24HourTemp();
        CRPTempInfo day = (CRPTempInfo) next("onLast24HourTemp/CRPTempInfo")[0];
        // The 24-hour series needs at least two points and must begin before the single
        // measurement.
        assertTrue(day.getTempList().size() > 1);
        assertTrue(day.getStartTime() < t.getStartTime());

        conn.queryHistoryNewHrv();
        CRPHrvInfo hrv = this.<CRPHrvInfo>nextList("onHistoryHrv/List").get(0);
        assertNotNull(hrv.getDate());
        // HRV entries come with a date and a non-empty RRI list.
        assertFalse(hrv.getRriList().isEmpty());

        conn.syncStep();
        CRPStepInfo steps = (CRPStepInfo) next("onStepChange/CRPStepInfo")[0];
        // Step, distance and calorie values may be zero but never negative.
        assertTrue(steps.getSteps() >= 0 && steps.getDistance() >= 0 && steps.getCalories() >= 0);
        conn.syncSleep();
        // The sleep callback's int argument must be positive.
        assertTrue((int) next("onSleepChange/int")[0] > 0);

        conn.queryDeviceBattery();
        int level = (int) next("onDeviceBattery/int")[0];
        conn.subscribeDeviceBattery();
        // Subscribing reports the current level at once, equal to the value just queried.
        assertEquals(level, (int) next("onDeviceBattery/int")[0]);
        // a measurement costs the watch battery, and the subscription reports the new level
        conn.startMeasureOnceHeartRate();
        // With a level of 80, the next report must be 79.
        assertEquals(level - 1, (int) next("onDeviceBattery/int")[0]);

        conn.close();
        // close must lead to a state report of 0, skipping any in between.
        while ((int) next("onConnectionStateChange/int")[0] != 0) { }
    }

    /** NfcApp's facade self-test connects to a watch and writes its report. */
    @Test
    public void facadeSelfTestWritesItsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written under the app's external files directory, which is where waitFor looks for it.
        File report = new File(app.getExternalFilesDir(null), "ble-facade-selftest.txt");
        // the run NfcApp started (Bluetooth may still have been off) ends before this one starts
        waitFor(report);
        // Deleted so the next waitFor can only see the file from this run.
        assertTrue(report.delete());
        BleFacadeSelfTest.runAsync(app);
        String text = waitFor(report);
        // The full report is the failure message, so a failing check shows every line.
        assertFalse(text, text.contains("FAIL"));
        assertTrue(text, text.contains("OK  插件就绪"));
        assertTrue(text, text.contains("OK  发现 3 台设备"));
        assertTrue(text, text.contains("OK  电量回调到达宿主"));
        assertTrue(text, text.contains("OK  close() 后已断开"));
        assertTrue(text, text.contains("自检结束"));
    }

    private static String waitFor(File f) throws Exception {
        // Polls every 100 ms and gives up after 1201 rounds, about 120 s.
        for (int i = 0; !f.isFile(); i++) {
            if (i > 1200) fail("no report " + f);
            Thread.sleep(100);
        }
        // The file can exist before it is fully written, so reading is delayed a further 200 ms.
        Thread.sleep(200);
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
