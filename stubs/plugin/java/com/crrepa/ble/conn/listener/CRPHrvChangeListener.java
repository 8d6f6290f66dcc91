/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the HRV listener.
 */
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPHrvInfo;
import java.util.List;

public interface CRPHrvChangeListener {

    void onHistoryHrv(List<CRPHrvInfo> list);
}
