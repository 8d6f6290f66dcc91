/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: one stored blood oxygen value.
 */
package com.crrepa.ble.conn.bean;

import java.util.Date;

public final class CRPHistoryBloodOxygenInfo {

    private final Date date;
    private final int bo;

    public CRPHistoryBloodOxygenInfo(Date date, int bo) {
        this.date = date;
        this.bo = bo;
    }

    public Date getDate() {
        return date;
    }

    public int getBo() {
        return bo;
    }
}
