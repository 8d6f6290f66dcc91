/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: a watch found by MAC.
 */
package com.crrepa.ble.conn;

import android.bluetooth.BluetoothDevice;

public interface CRPBleDevice {

    String getName();
    String getMacAddress();
    BluetoothDevice getBluetoothDevice();
    CRPBleConnection connect();
    void disconnect();
    boolean isConnected();
}
