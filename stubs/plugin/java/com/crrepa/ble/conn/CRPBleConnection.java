/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: a connection to a watch.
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

/**
 * Declares a subset of the real crpblelib connection calls; the library's interface also declares
 * settings and other calls that are not listed here.
 */
public interface CRPBleConnection {

    boolean connect();
    void close();
    void createBond(byte[] key, CRPDeviceBondStateCallback bond);
    void setConnectionStateListener(CRPBleConnectionStateListener listener);
    void setHeartRateChangeListener(CRPHeartRateChangeListener listener);
    void setBloodPressureChangeListener(CRPBloodPressureChangeListener listener);
    void setStepChangeListener(CRPStepChangeListener listener);
    void setSleepChangeListener(CRPSleepChangeListener listener);
    void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener listener);
    void setTempChangeListener(CRPTempChangeListener listener);
    void setStressListener(CRPStressListener listener);
    void setHrvChangeListener(CRPHrvChangeListener listener);
    void setDeviceBatteryListener(CRPDeviceBatteryListener listener);
    void startMeasureOnceHeartRate();
    void stopMeasureOnceHeartRate();
    void startMeasureBloodPressure();
    void stopMeasureBloodPressure();
    void startMeasureBloodOxygen();
    void stopMeasureBloodOxygen();
    void startMeasureTemp();
    void stopMeasureTemp();
    void startMeasureStress();
    void stopMeasureStress();
    void syncTime();
    void syncStep();
    void syncSleep();
    void queryDeviceBattery();
    void subscribeDeviceBattery();
    void queryLast24HourTemp();
    void queryHistoryHeartRate();
    void queryHistoryBloodPressure();
    void queryHistoryBloodOxygen();
    void queryHistoryStress();
    void queryHistoryNewHrv();
}
