/*
 * Wraps an intraday stress record from the plugin. Its only exposed data is a list of integers,
 * fetched through the base class by the plugin method's name.
 */
package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

import java.util.List;

/**
 * Intraday stress list.
 */
public final class CRPTimingStressInfo extends PluginBackedBean {

    private CRPTimingStressInfo(Object plugin) {
        super(plugin);
    }

    /**
     * A null record gives null, so no wrapper is built around a missing record.
     */
    public static CRPTimingStressInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPTimingStressInfo(pluginObject);
    }

    /**
     * @return the intraday stress list
     */
    public List<Integer> getList() {
        return getIntList("getList");
    }
}
