package com.garrilor.bleapi.conn.listener;

import com.garrilor.bleapi.conn.bean.CRPTempInfo;

/**
 * Body temperature data.
 */
public interface CRPTempChangeListener {

    /**
     * Result of a temperature measurement.
     */
    void onMeasureComplete(CRPTempInfo info);

    /**
     * Temperatures of the last 24 hours.
     */
    void onLast24HourTemp(CRPTempInfo info);
}
