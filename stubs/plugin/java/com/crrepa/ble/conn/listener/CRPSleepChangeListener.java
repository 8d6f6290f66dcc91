/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the sleep listener (minutes).
 */
package com.crrepa.ble.conn.listener;

public interface CRPSleepChangeListener {

    void onSleepChange(int totalTime, int restfulTime, int lightTime, int soberTime, int remTime);
}
