/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the connection state listener (0 disconnected, 1 connecting, 2 connected, 3 disconnecting).
 */
package com.crrepa.ble.conn.listener;

public interface CRPBleConnectionStateListener {

    void onConnectionStateChange(int state);
}
