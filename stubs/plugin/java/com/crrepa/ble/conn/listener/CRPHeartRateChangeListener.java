/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the heart rate listener.
 */
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPHistoryHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPMovementHeartRateInfo;
import java.util.List;

public interface CRPHeartRateChangeListener {

    void onMeasureComplete(CRPHeartRateInfo info);
    void onHistoryHeartRate(List<CRPHistoryHeartRateInfo> list);
    void onMovementHeartRate(List<CRPMovementHeartRateInfo> list);
}
