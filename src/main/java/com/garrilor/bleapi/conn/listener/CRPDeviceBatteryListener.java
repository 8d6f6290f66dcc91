package com.garrilor.bleapi.conn.listener;

/**
 * Battery state.
 */
public interface CRPDeviceBatteryListener {

    /**
     * @param battery battery level in percent
     */
    void onDeviceBattery(int battery);
}
