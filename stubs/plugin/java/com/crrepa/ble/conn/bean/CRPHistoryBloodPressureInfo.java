/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: one stored blood pressure.
 */
package com.crrepa.ble.conn.bean;

import java.util.Date;

public final class CRPHistoryBloodPressureInfo {

    private final Date date;
    private final int sbp;
    private final int dbp;

    public CRPHistoryBloodPressureInfo(Date date, int sbp, int dbp) {
        this.date = date;
        this.sbp = sbp;
        this.dbp = dbp;
    }

    public Date getDate() {
        return date;
    }

    public int getSbp() {
        return sbp;
    }

    public int getDbp() {
        return dbp;
    }
}
