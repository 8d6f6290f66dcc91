/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: the watches it talks to. Each simulated
 * watch keeps what a real one keeps (its radio, its pairing key, its battery, its clock and the
 * health readings it has stored) and takes new readings from its wearer's profile.
 */
package com.crrepa.ble.sim;

import com.crrepa.ble.conn.bean.CRPBloodOxygenInfo;
import com.crrepa.ble.conn.bean.CRPBloodPressureInfo;
import com.crrepa.ble.conn.bean.CRPHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.crrepa.ble.conn.bean.CRPHistoryBloodPressureInfo;
import com.crrepa.ble.conn.bean.CRPHistoryHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPHistoryStressInfo;
import com.crrepa.ble.conn.bean.CRPHrvInfo;
import com.crrepa.ble.conn.bean.CRPMovementHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPStepInfo;
import com.crrepa.ble.conn.bean.CRPTempInfo;
import com.crrepa.ble.conn.bean.CRPTimingStressInfo;
import com.crrepa.ble.conn.type.CRPHistoryDay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class SimWatch {

    private static final long HOUR = 3_600_000L;

    /** The watches in range: MAC, name, RSSI at 1 m, resting heart rate, blood pressure, SpO2. */
    public static final List<SimWatch> IN_RANGE = Collections.unmodifiableList(Arrays.asList(
            new SimWatch("C4:7C:8D:6A:10:01", "Watch-1001", -52, 64, 117, 76, 98),
            new SimWatch("C4:7C:8D:6A:10:02", "Watch-1002", -66, 72, 126, 82, 97),
            new SimWatch("C4:7C:8D:6A:10:03", "Watch-1003", -79, 58, 109, 71, 99)));

    /** Radio and sensor delays of all watches run here, as the watches' own time. */
    public static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "crp-sim-watch");
        t.setDaemon(true);
        return t;
    });

    public final String mac;
    public final String name;
    private final int rssiAt1m;
    private final int restingHr;
    private final int sbp;
    private final int dbp;
    private final int spo2;
    private final Random random;

    private int advertisements;
    private int battery;
    private long clockOffset;
    private byte[] bondKey;
    private final List<CRPHistoryHeartRateInfo> hrHistory = new ArrayList<>();
    private final List<CRPHistoryBloodPressureInfo> bpHistory = new ArrayList<>();
    private final List<CRPHistoryBloodOxygenInfo> boHistory = new ArrayList<>();
    private final List<CRPHistoryStressInfo> stressHistory = new ArrayList<>();
    private final List<Integer> stressToday = new ArrayList<>();
    private final List<CRPHrvInfo> hrvHistory = new ArrayList<>();
    private final List<Float> hourlyTemps = new ArrayList<>();
    private final long tempsStart;
    private final int[] lastSleep;
    private final CRPMovementHeartRateInfo workout;

    private SimWatch(String mac, String name, int rssiAt1m, int restingHr, int sbp, int dbp, int spo2) {
        this.mac = mac;
        this.name = name;
        this.rssiAt1m = rssiAt1m;
        this.restingHr = restingHr;
        this.sbp = sbp;
        this.dbp = dbp;
        this.spo2 = spo2;
        // Seeding with the MAC's hash gives each watch the same starting battery, clock offset and
        // stored values in every run, where a real watch's would differ.
        random = new Random(mac.hashCode());
        battery = 60 + random.nextInt(40);
        // An unsynced watch clock runs up to five minutes off.
        clockOffset = (random.nextInt(600) - 300) * 1000L;
        // What the watch recorded on its own over the last hours before it came into range.
        long now = now();
        for (int h = 6; h >= 1; h--) {
            Date d = new Date(now - h * HOUR);
            hrHistory.add(new CRPHistoryHeartRateInfo(d, heartRate()));
            bpHistory.add(new CRPHistoryBloodPressureInfo(d, sbp + random.nextInt(9) - 4,
                    dbp + random.nextInt(7) - 3));
            boHistory.add(new CRPHistoryBloodOxygenInfo(d, spo2 - random.nextInt(2)));
            int stress = 20 + random.nextInt(40);
            stressHistory.add(new CRPHistoryStressInfo(d, stress));
            hrvHistory.add(new CRPHrvInfo(d, random.nextInt(3), rri()));
        }
        tempsStart = now - 24 * HOUR;
        for (int h = 0; h < 24; h++) {
            hourlyTemps.add(Math.round((36.2f + random.nextInt(7) / 10f) * 10) / 10f);
        }
        int deep = 80 + random.nextInt(60);
        int light = 200 + random.nextInt(60);
        int awake = 10 + random.nextInt(20);
        int rem = 70 + random.nextInt(40);
        lastSleep = new int[]{deep + light + awake + rem, deep, light, awake, rem};
        int steps = 3000 + random.nextInt(2000);
        long start = now - 3 * HOUR;
        workout = new CRPMovementHeartRateInfo(1, start, start + 40 * 60_000L, 38 * 60,
                steps, steps * 7 / 10, steps * 4 / 100);
    }

    public static SimWatch find(String mac) {
        for (SimWatch w : IN_RANGE) {
            if (w.mac.equalsIgnoreCase(mac)) return w;
        }
        return null;
    }

    /** The watch's clock. */
    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public synchronized void syncTime(long phoneTime) {
        // From here the watch clock follows the system clock exactly, so unlike a real watch it
        // never drifts away from the phone again.
        clockOffset = phoneTime - System.currentTimeMillis();
    }

    /** The RSSI of the next advertisement; it never repeats the previous one. */
    public synchronized int advertise() {
        // Unlike a real reading, this ignores distance and cycles through seven fixed offsets; for
        // Watch-1001 it gives -55, -52, -49, -53, -50, -54, -51, then repeats.
        return rssiAt1m + (advertisements++ * 3) % 7 - 3;
    }

    /** Whether the key is the one this watch is bonded with. */
    public synchronized boolean isBondKey(byte[] key) {
        return bondKey != null && Arrays.equals(bondKey, key);
    }

    public synchronized void bond(byte[] key) {
        bondKey = key.clone();
    }

    public synchronized int battery() {
        return battery;
    }

    private int heartRate() {
        return restingHr + random.nextInt(12) - 3;
    }

    private List<Integer> rri() {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < 8; i++) l.add(60_000 / heartRate());
        return l;
    }

    /** Every measurement costs the battery one percent. */
    private void drain() {
        // Unlike a real watch, the level falls only through measurements, stops at 1 and never
        // rises.
        if (battery > 1) battery--;
    }

    public synchronized CRPHeartRateInfo measureHeartRate() {
        drain();
        long now = now();
        int hr = heartRate();
        hrHistory.add(new CRPHistoryHeartRateInfo(new Date(now), hr));
        return new CRPHeartRateInfo(now, new ArrayList<>(Collections.singletonList(hr)), 0, false,
                CRPHistoryDay.TODAY);
    }

    public synchronized CRPBloodPressureInfo measureBloodPressure() {
        drain();
        long now = now();
        bpHistory.add(new CRPHistoryBloodPressureInfo(new Date(now), sbp + random.nextInt(9) - 4,
                dbp + random.nextInt(7) - 3));
        return new CRPBloodPressureInfo(now, 0);
    }

    public synchronized CRPBloodOxygenInfo measureBloodOxygen() {
        drain();
        long now = now();
        int bo = spo2 - random.nextInt(2);
        boHistory.add(new CRPHistoryBloodOxygenInfo(new Date(now), bo));
        return new CRPBloodOxygenInfo(now, new ArrayList<>(Collections.singletonList(bo)), 0);
    }

    public synchronized CRPTempInfo measureTemp() {
        drain();
        float t = Math.round((36.2f + random.nextInt(7) / 10f) * 10) / 10f;
        return new CRPTempInfo(now(), 0, new ArrayList<>(Collections.singletonList(t)));
    }

    /** The watch's own hourly temperatures of the last day. */
    public synchronized CRPTempInfo last24HourTemp() {
        // The series and its start are fixed when the watch is built, so the day they cover never
        // moves forward and new temperature measurements are not added.
        return new CRPTempInfo(tempsStart, 60, new ArrayList<>(hourlyTemps));
    }

    public synchronized CRPTimingStressInfo measureStress() {
        drain();
        int stress = 20 + random.nextInt(40);
        stressToday.add(stress);
        stressHistory.add(new CRPHistoryStressInfo(new Date(now()), stress));
        return new CRPTimingStressInfo(new ArrayList<>(stressToday));
    }

    /** Steps since the watch's midnight, at a pace set by the wearer's resting heart rate. */
    public synchronized CRPStepInfo steps() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now());
        int minutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Integer division gives Watch-1001 (64) an even six steps a minute, unlike a real count,
        // so at 10:30 on its clock it reports 3780 steps and 2646, 151 and 37 for the other
        // fields.
        int steps = minutes * (restingHr / 10);
        return new CRPStepInfo(steps, steps * 7 / 10, steps * 4 / 100, steps / 100);
    }

    /** Last night: total, deep, light, awake and REM minutes. */
    public synchronized int[] sleep() {
        return lastSleep.clone();
    }

    public synchronized List<CRPHistoryHeartRateInfo> heartRateHistory() {
        return new ArrayList<>(hrHistory);
    }

    public synchronized List<CRPMovementHeartRateInfo> workouts() {
        return new ArrayList<>(Collections.singletonList(workout));
    }

    public synchronized List<CRPHistoryBloodPressureInfo> bloodPressureHistory() {
        return new ArrayList<>(bpHistory);
    }

    public synchronized List<CRPHistoryBloodOxygenInfo> bloodOxygenHistory() {
        return new ArrayList<>(boHistory);
    }

    public synchronized List<CRPHistoryStressInfo> stressHistory() {
        return new ArrayList<>(stressHistory);
    }

    public synchronized List<CRPHrvInfo> hrvHistory() {
        return new ArrayList<>(hrvHistory);
    }
}
