/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the body temperature listener.
 */
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPTempInfo;

public interface CRPTempChangeListener {

    void onMeasureComplete(CRPTempInfo info);
    void onLast24HourTemp(CRPTempInfo info);
}
