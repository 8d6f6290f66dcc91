package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

/**
 * Step count data.
 */
public final class CRPStepInfo extends PluginBackedBean {

    /**
     * Private so every instance comes from from() and wraps a non-null object.
     */
    private CRPStepInfo(Object plugin) {
        super(plugin);
    }

    /**
     * A null input returns null rather than an empty record.
     */
    public static CRPStepInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPStepInfo(pluginObject);
    }

    /** @return step count */
    public int getSteps() {
        return getInt("getSteps");
    }

    /** @return distance covered */
    public int getDistance() {
        return getInt("getDistance");
    }

    /** @return calories burned */
    public int getCalories() {
        return getInt("getCalories");
    }

    /** @return step data time */
    public int getTime() {
        // An int, unlike the long start times in the other bundles.
        return getInt("getTime");
    }
}
