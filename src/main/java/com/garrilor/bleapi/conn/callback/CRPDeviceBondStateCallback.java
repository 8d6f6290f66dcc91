package com.garrilor.bleapi.conn.callback;

/**
 * Pairing result of {@link com.garrilor.bleapi.conn.CRPBleConnection#createBond}.
 */
public interface CRPDeviceBondStateCallback {

    /**
     * @param bondState 0 unbonded, 1 bonded, 2 bonding
     */
    void onBondState(int bondState);
}
