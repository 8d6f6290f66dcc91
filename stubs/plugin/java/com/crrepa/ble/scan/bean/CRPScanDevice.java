/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: one scan sighting.
 */
package com.crrepa.ble.scan.bean;

import android.bluetooth.BluetoothDevice;

public final class CRPScanDevice {

    private final BluetoothDevice device;
    private final String name;
    private final int rssi;

    public CRPScanDevice(BluetoothDevice device, String name, int rssi) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
