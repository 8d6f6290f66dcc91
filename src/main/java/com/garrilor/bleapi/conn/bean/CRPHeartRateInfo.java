package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.conn.type.CRPHistoryDay;
import com.garrilor.bleapi.internal.PluginBackedBean;

import java.util.List;

/**
 * Heart rate data bundle.
 */
public final class CRPHeartRateInfo extends PluginBackedBean {

    /**
     * Private so from() is the only way in, and it never wraps null.
     */
    private CRPHeartRateInfo(Object plugin) {
        super(plugin);
    }

    /**
     * A null plugin object yields null, not an empty bundle.
     */
    public static CRPHeartRateInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPHeartRateInfo(pluginObject);
    }

    /** Measurement start time */
    public long getStartTime() {
        return getLong("getStartTime");
    }

    /**
     * @return the measured heart rates
     */
    public List<Integer> getHeartRateList() {
        return getIntList("getHeartRateList");
    }

    /** @return the measurement interval */
    public int getTimeInterval() {
        return getInt("getTimeInterval");
    }

    /** @return whether this is all-day data */
    public boolean isAllDay() {
        return getBoolean("isAllDay");
    }

    /** Which historical day the data was measured for */
    public CRPHistoryDay getHistoryDay() {
        // Unlike the other getters, this value is read as a CRPHistoryDay constant, so the enum
        // class is passed with the key.
        return getEnum("getHistoryDay", CRPHistoryDay.class);
    }
}
