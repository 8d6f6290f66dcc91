package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

import java.util.Date;

/**
 * Historical blood pressure data bundle.
 */
public final class CRPHistoryBloodPressureInfo extends PluginBackedBean {

    /**
     * Private so instances come only from from(), never wrapping null.
     */
    private CRPHistoryBloodPressureInfo(Object plugin) {
        super(plugin);
    }

    /**
     * A null input returns null; callers must check before reading values.
     */
    public static CRPHistoryBloodPressureInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPHistoryBloodPressureInfo(pluginObject);
    }

    /** Measurement date */
    public Date getDate() {
        // The date is a Date, not a long like the start times in the measurement bundles.
        return getDate("getDate");
    }

    /** @return the systolic blood pressure value */
    public int getSbp() {
        return getInt("getSbp");
    }

    /** @return the diastolic blood pressure value */
    public int getDbp() {
        return getInt("getDbp");
    }
}
