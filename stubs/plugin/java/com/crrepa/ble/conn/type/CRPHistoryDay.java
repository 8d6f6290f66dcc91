/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the day historical data belongs to.
 */
package com.crrepa.ble.conn.type;

public enum CRPHistoryDay {
    TODAY,
    YESTERDAY
}
