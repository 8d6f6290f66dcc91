package com.garrilor.bleapi.conn.listener;

import com.garrilor.bleapi.conn.bean.CRPStepInfo;

/**
 * Step data.
 */
public interface CRPStepChangeListener {

    /**
     * The day's steps.
     */
    void onStepChange(CRPStepInfo info);
}
