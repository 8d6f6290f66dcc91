/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the day's steps.
 */
package com.crrepa.ble.conn.bean;

public final class CRPStepInfo {

    private final int steps;
    private final int distance;
    private final int calories;
    private final int time;

    public CRPStepInfo(int steps, int distance, int calories, int time) {
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
        this.time = time;
    }

    public int getSteps() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }

    public int getTime() {
        return time;
    }
}
