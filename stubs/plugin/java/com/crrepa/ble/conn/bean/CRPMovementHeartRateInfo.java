/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the heart rate record of one workout.
 */
package com.crrepa.ble.conn.bean;

public final class CRPMovementHeartRateInfo {

    private final int type;
    private final long startTime;
    private final long endTime;
    private final int validTime;
    private final int steps;
    private final int distance;
    private final int calories;

    public CRPMovementHeartRateInfo(int type, long startTime, long endTime, int validTime, int steps, int distance, int calories) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.validTime = validTime;
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getValidTime() {
        return validTime;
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
}
