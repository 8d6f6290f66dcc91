/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: one stored stress value.
 */
package com.crrepa.ble.conn.bean;

import java.util.Date;

public final class CRPHistoryStressInfo {

    private final Date date;
    private final int stress;

    public CRPHistoryStressInfo(Date date, int stress) {
        this.date = date;
        this.stress = stress;
    }

    public Date getDate() {
        return date;
    }

    public int getStress() {
        return stress;
    }
}
