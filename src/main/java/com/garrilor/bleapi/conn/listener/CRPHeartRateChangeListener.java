package com.garrilor.bleapi.conn.listener;

import com.garrilor.bleapi.conn.bean.CRPHeartRateInfo;
import com.garrilor.bleapi.conn.bean.CRPHistoryHeartRateInfo;
import com.garrilor.bleapi.conn.bean.CRPMovementHeartRateInfo;

import java.util.List;

/**
 * Heart rate data.
 */
public interface CRPHeartRateChangeListener {

    /**
     * Result of a one-time heart rate measurement.
     */
    void onMeasureComplete(CRPHeartRateInfo info);

    /**
     * Historical heart rates.
     */
    void onHistoryHeartRate(List<CRPHistoryHeartRateInfo> list);

    /**
     * Workout heart rate data, one item per workout.
     */
    void onMovementHeartRate(List<CRPMovementHeartRateInfo> list);
}
