/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: one stored HRV record.
 */
package com.crrepa.ble.conn.bean;

import java.util.Date;
import java.util.List;

public final class CRPHrvInfo {

    private final Date date;
    private final int ativeLevel;
    private final List<Integer> rriList;

    public CRPHrvInfo(Date date, int ativeLevel, List<Integer> rriList) {
        this.date = date;
        this.ativeLevel = ativeLevel;
        this.rriList = rriList;
    }

    public Date getDate() {
        return date;
    }

    public int getAtiveLevel() {
        return ativeLevel;
    }

    public List<Integer> getRriList() {
        return rriList;
    }
}
