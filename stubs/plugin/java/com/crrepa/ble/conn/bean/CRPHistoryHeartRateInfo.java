/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: one stored heart rate.
 */
package com.crrepa.ble.conn.bean;

import java.util.Date;

public final class CRPHistoryHeartRateInfo {

    private final Date date;
    private final int hr;

    public CRPHistoryHeartRateInfo(Date date, int hr) {
        this.date = date;
        this.hr = hr;
    }

    public Date getDate() {
        return date;
    }

    public int getHr() {
        return hr;
    }
}
