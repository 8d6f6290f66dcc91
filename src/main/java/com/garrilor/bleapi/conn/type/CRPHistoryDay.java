package com.garrilor.bleapi.conn.type;

/**
 * The day historical data belongs to.
 */
public enum CRPHistoryDay {
    TODAY,
    YESTERDAY
}
