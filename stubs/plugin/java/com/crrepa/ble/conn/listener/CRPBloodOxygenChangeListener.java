/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the blood oxygen listener.
 */
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPBloodOxygenInfo;
import com.crrepa.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import java.util.List;

public interface CRPBloodOxygenChangeListener {

    void onMeasureComplete(CRPBloodOxygenInfo info);
    void onHistoryBloodOxygen(List<CRPHistoryBloodOxygenInfo> list);
}
