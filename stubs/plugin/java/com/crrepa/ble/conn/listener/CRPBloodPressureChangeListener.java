/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the blood pressure listener.
 */
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPBloodPressureInfo;
import com.crrepa.ble.conn.bean.CRPHistoryBloodPressureInfo;
import java.util.List;

public interface CRPBloodPressureChangeListener {

    void onMeasureComplete(CRPBloodPressureInfo info);
    void onHistoryBloodPressure(List<CRPHistoryBloodPressureInfo> list);
}
