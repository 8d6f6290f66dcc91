package com.garrilor.bleapi.internal;

import com.garrilor.pluginsdk.PluginException;
import com.garrilor.pluginsdk.PluginReflect;

import java.util.Date;
import java.util.List;

/**
 * Base of the host beans: each getter reads the plugin object's getter of the same name, so a
 * bean always shows the plugin's current values.
 */
public abstract class PluginBackedBean {

    private final Object mPlugin;

    protected PluginBackedBean(Object plugin) {
        mPlugin = plugin;
    }

    /** The plugin getter's return value as it is. */
    protected final Object get(String getter) {
        try {
            return PluginReflect.call(mPlugin, getter);
        } catch (PluginException e) {
            throw new IllegalStateException(e.getMessage(), e.getCause());
        }
    }

    protected final long getLong(String getter) {
        return ((Number) get(getter)).longValue();
    }

    protected final int getInt(String getter) {
        return ((Number) get(getter)).intValue();
    }

    protected final boolean getBoolean(String getter) {
        return (Boolean) get(getter);
    }

    @SuppressWarnings("unchecked")
    protected final List<Integer> getIntList(String getter) {
        return (List<Integer>) get(getter);
    }

    @SuppressWarnings("unchecked")
    protected final List<Float> getFloatList(String getter) {
        return (List<Float>) get(getter);
    }

    protected final Date getDate(String getter) {
        return (Date) get(getter);
    }

    /** The plugin's enum constant mapped to the host enum constant of the same name. */
    protected final <E extends Enum<E>> E getEnum(String getter, Class<E> type) {
        Object v = get(getter);
        return v == null ? null : Enum.valueOf(type, ((Enum<?>) v).name());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mPlugin + "}";
    }
}
