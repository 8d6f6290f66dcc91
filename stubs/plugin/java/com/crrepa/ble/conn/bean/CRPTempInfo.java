/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: a body temperature bundle.
 */
package com.crrepa.ble.conn.bean;

import java.util.List;

public final class CRPTempInfo {

    private final long startTime;
    private final int measureInterval;
    private final List<Float> tempList;

    public CRPTempInfo(long startTime, int measureInterval, List<Float> tempList) {
        this.startTime = startTime;
        this.measureInterval = measureInterval;
        this.tempList = tempList;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getMeasureInterval() {
        return measureInterval;
    }

    public List<Float> getTempList() {
        return tempList;
    }
}
