/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: a heart rate measurement bundle.
 */
package com.crrepa.ble.conn.bean;

import com.crrepa.ble.conn.type.CRPHistoryDay;
import java.util.List;

public final class CRPHeartRateInfo {

    private final long startTime;
    private final List<Integer> heartRateList;
    private final int timeInterval;
    private final boolean allDay;
    private final CRPHistoryDay historyDay;

    public CRPHeartRateInfo(long startTime, List<Integer> heartRateList, int timeInterval, boolean allDay, CRPHistoryDay historyDay) {
        this.startTime = startTime;
        this.heartRateList = heartRateList;
        this.timeInterval = timeInterval;
        this.allDay = allDay;
        this.historyDay = historyDay;
    }

    public long getStartTime() {
        return startTime;
    }

    public List<Integer> getHeartRateList() {
        return heartRateList;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }
}
