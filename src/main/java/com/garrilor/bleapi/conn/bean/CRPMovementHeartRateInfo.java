package com.garrilor.bleapi.conn.bean;

import com.garrilor.bleapi.internal.PluginBackedBean;

/**
 * Workout heart rate data of a single workout.
 */
public final class CRPMovementHeartRateInfo extends PluginBackedBean {

    /**
     * Private so every instance comes from from() and wraps a non-null object.
     */
    private CRPMovementHeartRateInfo(Object plugin) {
        super(plugin);
    }

    /**
     * A null input returns null rather than an empty record.
     */
    public static CRPMovementHeartRateInfo from(Object pluginObject) {
        return pluginObject == null ? null : new CRPMovementHeartRateInfo(pluginObject);
    }

    /** Workout type */
    public int getType() {
        return getInt("getType");
    }

    /** Workout start time */
    public long getStartTime() {
        // Start and end times are longs while the valid duration is an int.
        return getLong("getStartTime");
    }

    /** Workout end time */
    public long getEndTime() {
        return getLong("getEndTime");
    }

    /** Valid workout duration */
    public int getValidTime() {
        // Read as its own value, not computed from end time minus start time.
        return getInt("getValidTime");
    }

    /** Steps taken */
    public int getSteps() {
        return getInt("getSteps");
    }

    /** Distance covered */
    public int getDistance() {
        return getInt("getDistance");
    }

    /** Calories burned */
    public int getCalories() {
        return getInt("getCalories");
    }
}
