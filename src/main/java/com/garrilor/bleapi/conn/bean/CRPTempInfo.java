package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

import java.util.List;

/**
 * Body temperature data bundle.
 */
public final class CRPTempInfo extends PluginBackedBean {

    /**
     * Private so every instance comes from from() and wraps a non-null object.
     */
    private CRPTempInfo(Object plugin) {
        super(plugin);
    }

    /**
     * A null input returns null rather than an empty record.
     */
    public static CRPTempInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPTempInfo(pluginObject);
    }

    /**
     * Measurement start time
     */
    public long getStartTime() {
        return getLong("getStartTime");
    }

    /**
     * @return the measurement interval
     */
    public int getMeasureInterval() {
        return getInt("getMeasureInterval");
    }

    /**
     * @return the measured temperature values
     */
    public List<Float> getTempList() {
        // Read as a Float list; the other list getters in these bundles return Integer lists.
        return getFloatList("getTempList");
    }
}
