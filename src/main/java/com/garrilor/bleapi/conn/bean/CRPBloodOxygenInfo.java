/*
 * Wraps a blood oxygen record from the plugin so callers can read it through typed getters. Each
 * getter passes the base class the name of the plugin method whose value it returns.
 */
package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

import java.util.List;

/**
 * Blood oxygen data bundle.
 */
public final class CRPBloodOxygenInfo extends PluginBackedBean {

    private CRPBloodOxygenInfo(Object plugin) {
        super(plugin);
    }

    /**
     * This is the only way to build one, because the constructor is private. A null record gives
     * null, so no wrapper is ever built around null.
     */
    public static CRPBloodOxygenInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPBloodOxygenInfo(pluginObject);
    }

    public long getStartTime() {
        return getLong("getStartTime");
    }

    /**
     * @return the measured blood oxygen values
     */
    public List<Integer> getList() {
        return getIntList("getList");
    }

    /** @return the measurement interval */
    public int getTimeInterval() {
        return getInt("getTimeInterval");
    }
}
