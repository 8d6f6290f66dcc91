package com.garrilor.bleapi.conn.listener;

import com.garrilor.bleapi.conn.bean.CRPBloodPressureInfo;
import com.garrilor.bleapi.conn.bean.CRPHistoryBloodPressureInfo;

import java.util.List;

/**
 * Blood pressure data.
 */
public interface CRPBloodPressureChangeListener {

    /**
     * Result of a blood pressure measurement.
     */
    void onMeasureComplete(CRPBloodPressureInfo info);

    /**
     * Historical blood pressure.
     */
    void onHistoryBloodPressure(List<CRPHistoryBloodPressureInfo> list);
}
