/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the day's stress list.
 */
package com.crrepa.ble.conn.bean;

import java.util.List;

public final class CRPTimingStressInfo {

    private final List<Integer> list;

    public CRPTimingStressInfo(List<Integer> list) {
        this.list = list;
    }

    public List<Integer> getList() {
        return list;
    }
}
