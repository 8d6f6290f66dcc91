/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the step listener.
 */
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPStepInfo;

public interface CRPStepChangeListener {

    void onStepChange(CRPStepInfo info);
}
