package com.garrilor.bleapi.conn.listener;

import com.garrilor.bleapi.conn.bean.CRPHrvInfo;

import java.util.List;

/**
 * HRV data.
 */
public interface CRPHrvChangeListener {

    /**
     * Historical HRV.
     */
    void onHistoryHrv(List<CRPHrvInfo> list);
}
