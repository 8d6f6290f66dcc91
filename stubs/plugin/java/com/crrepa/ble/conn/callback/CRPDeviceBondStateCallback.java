/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the pairing callback (0 unbonded, 1 bonded, 2 bonding).
 */
package com.crrepa.ble.conn.callback;

public interface CRPDeviceBondStateCallback {

    void onBondState(int bondState);
}
