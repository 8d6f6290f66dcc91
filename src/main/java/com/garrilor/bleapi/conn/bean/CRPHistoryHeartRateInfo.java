/*
 * Wraps one historical heart rate record from the plugin. Each getter passes the plugin method's
 * name to the base class, which supplies the value.
 */
package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

import java.util.Date;

/**
 * Historical heart rate data bundle.
 */
public final class CRPHistoryHeartRateInfo extends PluginBackedBean {

    private CRPHistoryHeartRateInfo(Object plugin) {
        super(plugin);
    }

    /**
     * A null plugin record gives null, so callers must check the result for null.
     */
    public static CRPHistoryHeartRateInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPHistoryHeartRateInfo(pluginObject);
    }

    /** Measurement date */
    public Date getDate() {
        return getDate("getDate");
    }

    /** @return the heart rate value */
    public int getHr() {
        return getInt("getHr");
    }
}
