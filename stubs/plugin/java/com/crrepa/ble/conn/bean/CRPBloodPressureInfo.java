/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: a blood pressure measurement bundle.
 */
package com.crrepa.ble.conn.bean;

public final class CRPBloodPressureInfo {

    private final long startTime;
    private final int timeInterval;

    public CRPBloodPressureInfo(long startTime, int timeInterval) {
        this.startTime = startTime;
        this.timeInterval = timeInterval;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTimeInterval() {
        return timeInterval;
    }
}
