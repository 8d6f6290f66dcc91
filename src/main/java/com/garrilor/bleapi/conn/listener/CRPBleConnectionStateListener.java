package com.garrilor.bleapi.conn.listener;

/**
 * Connection state changes.
 */
public interface CRPBleConnectionStateListener {

    /**
     * @param state 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
     */
    void onConnectionStateChange(int state);
}
