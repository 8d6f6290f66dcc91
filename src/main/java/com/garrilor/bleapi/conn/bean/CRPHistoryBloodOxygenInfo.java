/*
 * Wraps one historical blood oxygen record from the plugin. It pairs a measurement date with a
 * single value, and both are read through the base-class helpers by plugin method name.
 */
package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

import java.util.Date;

/**
 * Historical blood oxygen data bundle.
 */
public final class CRPHistoryBloodOxygenInfo extends PluginBackedBean {

    private CRPHistoryBloodOxygenInfo(Object plugin) {
        super(plugin);
    }

    /**
     * Returns null instead of a wrapper when the plugin gives no record.
     */
    public static CRPHistoryBloodOxygenInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPHistoryBloodOxygenInfo(pluginObject);
    }

    /** Measurement date */
    public Date getDate() {
        return getDate("getDate");
    }

    /** @return the blood oxygen value */
    public int getBo() {
        return getInt("getBo");
    }
}
