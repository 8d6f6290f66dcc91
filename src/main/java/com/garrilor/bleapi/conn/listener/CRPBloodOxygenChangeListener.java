package com.garrilor.bleapi.conn.listener;

import com.garrilor.bleapi.conn.bean.CRPBloodOxygenInfo;
import com.garrilor.bleapi.conn.bean.CRPHistoryBloodOxygenInfo;

import java.util.List;

/**
 * Blood oxygen data.
 */
public interface CRPBloodOxygenChangeListener {

    /**
     * Result of a blood oxygen measurement.
     */
    void onMeasureComplete(CRPBloodOxygenInfo info);

    /**
     * Historical blood oxygen.
     */
    void onHistoryBloodOxygen(List<CRPHistoryBloodOxygenInfo> list);
}
