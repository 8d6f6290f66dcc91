/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: a blood oxygen measurement bundle.
 */
package com.crrepa.ble.conn.bean;

import java.util.List;

public final class CRPBloodOxygenInfo {

    private final long startTime;
    private final List<Integer> list;
    private final int timeInterval;

    public CRPBloodOxygenInfo(long startTime, List<Integer> list, int timeInterval) {
        this.startTime = startTime;
        this.list = list;
        this.timeInterval = timeInterval;
    }

    public long getStartTime() {
        return startTime;
    }

    public List<Integer> getList() {
        return list;
    }

    public int getTimeInterval() {
        return timeInterval;
    }
}
