package com.garrilor.bleapi.conn.listener;

/**
 * Sleep data; times in minutes.
 */
public interface CRPSleepChangeListener {

    /**
     * Last night's sleep.
     */
    void onSleepChange(int totalTime, int restfulTime, int lightTime, int soberTime, int remTime);
}
