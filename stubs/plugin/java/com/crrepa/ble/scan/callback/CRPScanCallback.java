/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the scan callback.
 */
package com.crrepa.ble.scan.callback;

import com.crrepa.ble.scan.bean.CRPScanDevice;
import java.util.List;

public interface CRPScanCallback {

    void onScanning(CRPScanDevice scanDevice);
    void onScanComplete(List<CRPScanDevice> devices);
}
