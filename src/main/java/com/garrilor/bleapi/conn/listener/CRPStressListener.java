package com.garrilor.bleapi.conn.listener;

import com.garrilor.bleapi.conn.bean.CRPHistoryStressInfo;
import com.garrilor.bleapi.conn.bean.CRPTimingStressInfo;

import java.util.List;

/**
 * Stress data.
 */
public interface CRPStressListener {

    /**
     * Result of a stress measurement, with the day's stress list.
     */
    void onMeasureComplete(CRPTimingStressInfo info);

    /**
     * Historical stress.
     */
    void onHistoryStress(List<CRPHistoryStressInfo> list);
}
