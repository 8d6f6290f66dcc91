package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

import java.util.Date;
import java.util.List;

/**
 * HRV data bundle.
 */
public final class CRPHrvInfo extends PluginBackedBean {

    /**
     * Private so from() is the only way in, and it never wraps null.
     */
    private CRPHrvInfo(Object plugin) {
        super(plugin);
    }

    /** Wraps a plugin HRV record; returns null when the record is null. */
    public static CRPHrvInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPHrvInfo(pluginObject);
    }

    /** Measurement date */
    public Date getDate() {
        // Returns a Date, not a long as in the start-time getters of other bundles.
        return getDate("getDate");
    }

    /**
     * Activity level.
     */
    public int getAtiveLevel() {
        return getInt("getAtiveLevel");
    }

    /**
     * The HRV raw data RRI array.
     */
    public List<Integer> getRriList() {
        // Values are read as a list of Integer.
        return getIntList("getRriList");
    }
}
