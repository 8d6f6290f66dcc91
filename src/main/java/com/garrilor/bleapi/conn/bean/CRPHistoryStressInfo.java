/*
 * Wraps one historical stress record from the plugin. It exposes the date and stress value through
 * the base class's reads by method name.
 */
package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

import java.util.Date;

/**
 * Historical stress data bundle.
 */
public final class CRPHistoryStressInfo extends PluginBackedBean {

    private CRPHistoryStressInfo(Object plugin) {
        super(plugin);
    }

    /**
     * The private constructor makes this the only factory. It returns null for a null record.
     */
    public static CRPHistoryStressInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPHistoryStressInfo(pluginObject);
    }

    /** Measurement date */
    public Date getDate() {
        return getDate("getDate");
    }

    /** @return the stress value */
    public int getStress() {
        return getInt("getStress");
    }
}
