/*
 * Wraps a blood pressure record from the plugin and exposes only its start time and interval. Each
 * value is read by naming the matching plugin method to the base class.
 */
package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

/**
 * Blood pressure data bundle.
 */
public final class CRPBloodPressureInfo extends PluginBackedBean {

    private CRPBloodPressureInfo(Object plugin) {
        super(plugin);
    }

    /**
     * This is the only factory, because the constructor is private. A null plugin record gives
     * null back.
     */
    public static CRPBloodPressureInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPBloodPressureInfo(pluginObject);
    }

    /** Measurement start time */
    public long getStartTime() {
        return getLong("getStartTime");
    }

    /** @return the measurement interval */
    public int getTimeInterval() {
        return getInt("getTimeInterval");
    }
}
