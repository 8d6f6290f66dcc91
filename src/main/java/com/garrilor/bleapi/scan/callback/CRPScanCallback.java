package com.garrilor.bleapi.scan.callback;

import com.garrilor.bleapi.scan.bean.CRPScanDevice;

import java.util.List;

/**
 * Scan results of {@link com.garrilor.bleapi.CRPBleClient#scanDevice}.
 */
public interface CRPScanCallback {

    /**
     * A device was seen; a device already reported may be reported again with a newer RSSI.
     *
     * @param scanDevice the device seen
     */
    void onScanning(CRPScanDevice scanDevice);

    /**
     * The scan has ended.
     *
     * @param devices the devices seen during the scan
     */
    void onScanComplete(List<CRPScanDevice> devices);
}
