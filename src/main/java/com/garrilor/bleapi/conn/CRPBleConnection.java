package com.garrilor.bleapi.conn;

import com.garrilor.bleapi.conn.callback.CRPDeviceBondStateCallback;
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

/**
 * Interface for BLE connection operations.
 *
 * <p>Use this interface to interact with a connected BLE device.
 * Obtain an instance by calling {@link CRPBleDevice#connect()}.
 *
 * <p>Once you're done with the connection, call {@link #close()} to release resources.
 */
public interface CRPBleConnection {

    // ---- Lifecycle ----

    /**
     * Initiate the BLE connection.
     *
     * @return whether the connection succeeded
     */
    boolean connect();

    /**
     * Close the connection and release resources.
     */
    void close();

    // ---- Pairing ----

    /**
     * Request device pairing/bonding.
     *
     * <p>Initiates the pairing process. The result will be delivered via the callback.
     *
     * @param key  The key data
     * @param bond The callback to receive pairing result
     */
    void createBond(byte[] key, CRPDeviceBondStateCallback bond);

    // ========== Listener Registration ==========

    /**
     * Register a callback to monitor connection state changes.
     *
     * @param listener The callback to receive connection state updates.
     */
    void setConnectionStateListener(CRPBleConnectionStateListener listener);

    /**
     * Register a listener for heart rate measurement results.
     *
     * @param listener The listener to receive heart rate data
     */
    void setHeartRateChangeListener(CRPHeartRateChangeListener listener);

    /**
     * Register a listener for blood pressure measurement results.
     *
     * @param listener The listener to receive blood pressure data
     */
    void setBloodPressureChangeListener(CRPBloodPressureChangeListener listener);

    /**
     * Register a listener for step count updates.
     *
     * @param listener The listener to receive step data
     */
    void setStepChangeListener(CRPStepChangeListener listener);

    /**
     * Register a listener for sleep data updates.
     *
     * @param listener The listener to receive sleep data
     */
    void setSleepChangeListener(CRPSleepChangeListener listener);

    /**
     * Register a listener for blood oxygen measurement results.
     *
     * @param listener The listener to receive blood oxygen data
     */
    void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener listener);

    /**
     * Register a listener for temperature measurement results.
     *
     * @param listener The listener to receive temperature data
     */
    void setTempChangeListener(CRPTempChangeListener listener);

    /**
     * Register a listener for stress measurement results.
     *
     * @param listener The listener to receive stress data
     */
    void setStressListener(CRPStressListener listener);

    /**
     * Register a listener for HRV measurement results.
     *
     * @param listener The listener to receive HRV data
     */
    void setHrvChangeListener(CRPHrvChangeListener listener);

    // ========== Operations ==========

    /**
     * Start a one-time heart rate measurement.
     */
    void startMeasureOnceHeartRate();

    /**
     * Stop the ongoing heart rate measurement.
     */
    void stopMeasureOnceHeartRate();

    /**
     * Start blood pressure measurement.
     *
     * <p>The measurement result will be delivered through
     * the {@link CRPBloodPressureChangeListener} callback.
     */
    void startMeasureBloodPressure();

    /**
     * Stop blood pressure measurement.
     */
    void stopMeasureBloodPressure();

    /**
     * Start blood oxygen measurement.
     *
     * <p>The measurement result will be delivered through
     * the {@link CRPBloodOxygenChangeListener} callback.
     */
    void startMeasureBloodOxygen();

    /**
     * Stop blood oxygen measurement.
     */
    void stopMeasureBloodOxygen();

    /**
     * Start temperature measurement.
     *
     * <p>The measurement result will be delivered through
     * the {@link CRPTempChangeListener} callback.
     */
    void startMeasureTemp();

    /**
     * Stop temperature measurement.
     */
    void stopMeasureTemp();

    /**
     * Start stress measurement.
     *
     * <p>The measurement result will be delivered through
     * the {@link CRPStressListener} callback.
     */
    void startMeasureStress();

    /**
     * Stop stress measurement.
     */
    void stopMeasureStress();

    /**
     * Sync current time to the device.
     */
    void syncTime();

    /**
     * Sync step data from device.
     *
     * <p>The step data will be delivered through
     * the {@link CRPStepChangeListener} callback.
     */
    void syncStep();

    /**
     * Sync sleep data from device.
     *
     * <p>The sleep data will be delivered through
     * the {@link CRPSleepChangeListener} callback.
     */
    void syncSleep();

    /**
     * Query the battery state once.
     *
     * <p>The battery state will be delivered through
     * the {@link CRPDeviceBatteryListener} callback.
     */
    void queryDeviceBattery();

    /**
     * Subscribe to the battery state.
     *
     * <p>The battery state will be delivered through
     * the {@link CRPDeviceBatteryListener} callback, and continue to notify.
     */
    void subscribeDeviceBattery();

    /**
     * Register a listener for device battery change events.
     *
     * @param listener The battery change listener
     */
    void setDeviceBatteryListener(CRPDeviceBatteryListener listener);

    // ========== Data Query ==========

    /**
     * Query the last 24 hours temperature data.
     */
    void queryLast24HourTemp();

    /**
     * Query historical heart rate.
     */
    void queryHistoryHeartRate();

    /**
     * Query historical blood pressure.
     */
    void queryHistoryBloodPressure();

    /**
     * Query historical blood oxygen.
     */
    void queryHistoryBloodOxygen();

    /**
     * Query historical stress.
     */
    void queryHistoryStress();

    /**
     * Query historical HRV (Heart Rate Variability).
     */
    void queryHistoryNewHrv();
}
