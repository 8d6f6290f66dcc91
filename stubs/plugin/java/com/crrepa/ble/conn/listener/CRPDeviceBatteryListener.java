/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the battery listener (percent).
 */
package com.crrepa.ble.conn.listener;

public interface CRPDeviceBatteryListener {

    void onDeviceBattery(int battery);
}
