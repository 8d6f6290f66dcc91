/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the stress listener.
 */
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPHistoryStressInfo;
import com.crrepa.ble.conn.bean.CRPTimingStressInfo;
import java.util.List;

public interface CRPStressListener {

    void onMeasureComplete(CRPTimingStressInfo info);
    void onHistoryStress(List<CRPHistoryStressInfo> list);
}
