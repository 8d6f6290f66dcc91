/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: its connection implementation, talking to a
 * simulated watch (sim.SimWatch) with the delays of a real link.
 */
package com.crrepa.ble.conn;

import com.crrepa.ble.conn.callback.CRPDeviceBondStateCallback;
import com.crrepa.ble.conn.listener.CRPBleConnectionStateListener;
import com.crrepa.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.crrepa.ble.conn.listener.CRPBloodPressureChangeListener;
import com.crrepa.ble.conn.listener.CRPDeviceBatteryListener;
import com.crrepa.ble.conn.listener.CRPHeartRateChangeListener;
import com.crrepa.ble.conn.listener.CRPHrvChangeListener;
import com.crrepa.ble.conn.listener.CRPSleepChangeListener;
import com.crrepa.ble.conn.listener.CRPStepChangeListener;
import com.crrepa.ble.conn.listener.CRPStressListener;
import com.crrepa.ble.conn.listener.CRPTempChangeListener;
import com.crrepa.ble.sim.SimWatch;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Answers calls from an in-process simulated watch on the shared SimWatch.CLOCK timer, where the
 * real crpblelib exchanges messages with a physical watch over Bluetooth LE, so the values and
 * timings seen through this class say nothing about real devices.
 */
final class SimBleConnection implements CRPBleConnection {

    /**
     * Fixed delays stand in for radio and sensor time: queries are answered 150 ms after the call,
     * measurements 600 ms after they start, and a connect settles after 3 × 150 = 450 ms, whereas
     * with a real watch these times depend on the link and the sensor.
     */
    private static final long LINK_MS = 150;
    private static final long MEASURE_MS = 600;

    private final SimWatch mWatch;
    private volatile int mState;
    private volatile boolean mBatterySubscribed;
    private final Map<String, Future<?>> mMeasuring = new HashMap<>();

    private volatile CRPBleConnectionStateListener mStateListener;
    private volatile CRPHeartRateChangeListener mHeartRateListener;
    private volatile CRPBloodPressureChangeListener mBloodPressureListener;
    private volatile CRPBloodOxygenChangeListener mBloodOxygenListener;
    private volatile CRPTempChangeListener mTempListener;
    private volatile CRPStressListener mStressListener;
    private volatile CRPHrvChangeListener mHrvListener;
    private volatile CRPStepChangeListener mStepListener;
    private volatile CRPSleepChangeListener mSleepListener;
    private volatile CRPDeviceBatteryListener mBatteryListener;

    /** @param watch the watch at this MAC, null when none is in range */
    SimBleConnection(SimWatch watch) {
        mWatch = watch;
    }

    boolean isConnected() {
        return mState == 2;
    }

    private void setState(int state) {
        mState = state;
        CRPBleConnectionStateListener l = mStateListener;
        if (l != null) l.onConnectionStateChange(state);
    }

    /** Connecting, then connected when a watch answers at this MAC, else disconnected again. */
    @Override
    public boolean connect() {
        if (mState == 1 || mState == 2) return true;
        mState = 1;
        SimWatch.CLOCK.schedule(() -> {
            if (mState == 1) setState(1);
        }, LINK_MS, TimeUnit.MILLISECONDS);
        SimWatch.CLOCK.schedule(() -> {
            if (mState == 1) setState(mWatch != null ? 2 : 0);
        }, 3 * LINK_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    /** Drops the link and reports it; after that nothing is reported to this connection's listeners. */
    @Override
    public void close() {
        disconnect();
        mStateListener = null;
        mHeartRateListener = null;
        mBloodPressureListener = null;
        mBloodOxygenListener = null;
        mTempListener = null;
        mStressListener = null;
        mHrvListener = null;
        mStepListener = null;
        mSleepListener = null;
        mBatteryListener = null;
    }

    void disconnect() {
        synchronized (mMeasuring) {
            for (Future<?> f : mMeasuring.values()) f.cancel(false);
            mMeasuring.clear();
        }
        mBatterySubscribed = false;
        if (mState != 0) {
            setState(3);
            setState(0);
        }
    }

    /** A key the watch knows bonds at once; a new one waits for the wearer to confirm. */
    @Override
    public void createBond(byte[] key, CRPDeviceBondStateCallback bond) {
        if (!isConnected() || key == null || key.length != 16) {
            SimWatch.CLOCK.execute(() -> bond.onBondState(0));
            return;
        }
        final byte[] k = key.clone();
        if (mWatch.isBondKey(k)) {
            SimWatch.CLOCK.schedule(() -> bond.onBondState(1), LINK_MS, TimeUnit.MILLISECONDS);
            return;
        }
        SimWatch.CLOCK.schedule(() -> bond.onBondState(2), LINK_MS, TimeUnit.MILLISECONDS);
        SimWatch.CLOCK.schedule(() -> {
            if (!isConnected()) {
                bond.onBondState(0);
                return;
            }
            mWatch.bond(k);
            bond.onBondState(1);
        }, 4 * LINK_MS, TimeUnit.MILLISECONDS);
    }

    // ---- listeners ----

    @Override
    public void setConnectionStateListener(CRPBleConnectionStateListener listener) {
        mStateListener = listener;
    }

    @Override
    public void setHeartRateChangeListener(CRPHeartRateChangeListener listener) {
        mHeartRateListener = listener;
    }

    @Override
    public void setBloodPressureChangeListener(CRPBloodPressureChangeListener listener) {
        mBloodPressureListener = listener;
    }

    @Override
    public void setStepChangeListener(CRPStepChangeListener listener) {
        mStepListener = listener;
    }

    @Override
    public void setSleepChangeListener(CRPSleepChangeListener listener) {
        mSleepListener = listener;
    }

    @Override
    public void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener listener) {
        mBloodOxygenListener = listener;
    }

    @Override
    public void setTempChangeListener(CRPTempChangeListener listener) {
        mTempListener = listener;
    }

    @Override
    public void setStressListener(CRPStressListener listener) {
        mStressListener = listener;
    }

    @Override
    public void setHrvChangeListener(CRPHrvChangeListener listener) {
        mHrvListener = listener;
    }

    @Override
    public void setDeviceBatteryListener(CRPDeviceBatteryListener listener) {
        mBatteryListener = listener;
    }

    // ---- measurements: the result comes when the watch's sensor is done, unless stopped ----

    private void measure(String what, Runnable done) {
        if (!isConnected()) return;
        synchronized (mMeasuring) {
            Future<?> old = mMeasuring.remove(what);
            if (old != null) old.cancel(false);
            mMeasuring.put(what, SimWatch.CLOCK.schedule(() -> {
                synchronized (mMeasuring) {
                    mMeasuring.remove(what);
                }
                done.run();
                // A measurement costs battery, which a subscription hears about.
                if (mBatterySubscribed) queryDeviceBattery();
            }, MEASURE_MS, TimeUnit.MILLISECONDS));
        }
    }

    private void stop(String what) {
        synchronized (mMeasuring) {
            Future<?> f = mMeasuring.remove(what);
            if (f != null) f.cancel(false);
        }
    }

    @Override
    public void startMeasureOnceHeartRate() {
        measure("hr", () -> {
            CRPHeartRateChangeListener l = mHeartRateListener;
            if (l != null) l.onMeasureComplete(mWatch.measureHeartRate());
        });
    }

    @Override
    public void stopMeasureOnceHeartRate() {
        stop("hr");
    }

    @Override
    public void startMeasureBloodPressure() {
        measure("bp", () -> {
            CRPBloodPressureChangeListener l = mBloodPressureListener;
            if (l != null) l.onMeasureComplete(mWatch.measureBloodPressure());
        });
    }

    @Override
    public void stopMeasureBloodPressure() {
        stop("bp");
    }

    @Override
    public void startMeasureBloodOxygen() {
        measure("bo", () -> {
            CRPBloodOxygenChangeListener l = mBloodOxygenListener;
            if (l != null) l.onMeasureComplete(mWatch.measureBloodOxygen());
        });
    }

    @Override
    public void stopMeasureBloodOxygen() {
        stop("bo");
    }

    @Override
    public void startMeasureTemp() {
        measure("temp", () -> {
            CRPTempChangeListener l = mTempListener;
            if (l != null) l.onMeasureComplete(mWatch.measureTemp());
        });
    }

    @Override
    public void stopMeasureTemp() {
        stop("temp");
    }

    @Override
    public void startMeasureStress() {
        measure("stress", () -> {
            CRPStressListener l = mStressListener;
            if (l != null) l.onMeasureComplete(mWatch.measureStress());
        });
    }

    @Override
    public void stopMeasureStress() {
        stop("stress");
    }

    // ---- syncs and queries: answered after one link round trip ----

    private void reply(Runnable answer) {
        if (isConnected()) SimWatch.CLOCK.schedule(answer, LINK_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void syncTime() {
        final long phoneTime = System.currentTimeMillis();
        reply(() -> mWatch.syncTime(phoneTime));
    }

    @Override
    public void syncStep() {
        reply(() -> {
            CRPStepChangeListener l = mStepListener;
            if (l != null) l.onStepChange(mWatch.steps());
        });
    }

    @Override
    public void syncSleep() {
        reply(() -> {
            CRPSleepChangeListener l = mSleepListener;
            int[] s = mWatch.sleep();
            if (l != null) l.onSleepChange(s[0], s[1], s[2], s[3], s[4]);
        });
    }

    @Override
    public void queryDeviceBattery() {
        reply(() -> {
            CRPDeviceBatteryListener l = mBatteryListener;
            if (l != null) l.onDeviceBattery(mWatch.battery());
        });
    }

    /** Reports the level now and again whenever it changes, until the link drops. */
    @Override
    public void subscribeDeviceBattery() {
        if (!isConnected()) return;
        mBatterySubscribed = true;
        queryDeviceBattery();
    }

    @Override
    public void queryLast24HourTemp() {
        reply(() -> {
            CRPTempChangeListener l = mTempListener;
            if (l != null) l.onLast24HourTemp(mWatch.last24HourTemp());
        });
    }

    @Override
    public void queryHistoryHeartRate() {
        reply(() -> {
            CRPHeartRateChangeListener l = mHeartRateListener;
            if (l == null) return;
            l.onHistoryHeartRate(mWatch.heartRateHistory());
            l.onMovementHeartRate(mWatch.workouts());
        });
    }

    @Override
    public void queryHistoryBloodPressure() {
        reply(() -> {
            CRPBloodPressureChangeListener l = mBloodPressureListener;
            if (l != null) l.onHistoryBloodPressure(mWatch.bloodPressureHistory());
        });
    }

    @Override
    public void queryHistoryBloodOxygen() {
        reply(() -> {
            CRPBloodOxygenChangeListener l = mBloodOxygenListener;
            if (l != null) l.onHistoryBloodOxygen(mWatch.bloodOxygenHistory());
        });
    }

    @Override
    public void queryHistoryStress() {
        reply(() -> {
            CRPStressListener l = mStressListener;
            if (l != null) l.onHistoryStress(mWatch.stressHistory());
        });
    }

    @Override
    public void queryHistoryNewHrv() {
        reply(() -> {
            CRPHrvChangeListener l = mHrvListener;
            if (l != null) l.onHistoryHrv(mWatch.hrvHistory());
        });
    }
}
