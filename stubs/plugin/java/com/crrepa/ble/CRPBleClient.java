/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: its client entry point (scanning the
 * simulated watches in range, devices by MAC).
 */
package com.crrepa.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.crrepa.ble.conn.CRPBleDevice;
import com.crrepa.ble.conn.SimBleDevice;
import com.crrepa.ble.scan.bean.CRPScanDevice;
import com.crrepa.ble.scan.callback.CRPScanCallback;
import com.crrepa.ble.sim.SimWatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class CRPBleClient {

    /** How often each watch advertises. */
    private static final long ADVERTISE_MS = 500;

    private final Context mContext;
    private final List<Future<?>> mScans = new ArrayList<>();

    private CRPBleClient(Context context) {
        mContext = context;
    }

    public static CRPBleClient create(Context context) {
        return new CRPBleClient(context);
    }

    /**
     * Reports every advertisement heard until the duration ends, then the devices seen with their
     * latest sighting. False when Bluetooth is off.
     */
    public synchronized boolean scanDevice(final CRPScanCallback callback, long scanDuration) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (callback == null || adapter == null || !adapter.isEnabled()) return false;
        mScans.removeIf(Future::isDone);
        final Map<String, CRPScanDevice> seen = new LinkedHashMap<>();
        final Future<?> rounds = SimWatch.CLOCK.scheduleAtFixedRate(() -> {
            for (SimWatch w : SimWatch.IN_RANGE) {
                CRPScanDevice d = new CRPScanDevice(adapter.getRemoteDevice(w.mac), w.name, w.advertise());
                seen.put(w.mac, d);
                callback.onScanning(d);
            }
        }, ADVERTISE_MS / 5, ADVERTISE_MS, TimeUnit.MILLISECONDS);
        mScans.add(rounds);
        mScans.add(SimWatch.CLOCK.schedule(() -> {
            rounds.cancel(false);
            callback.onScanComplete(new ArrayList<>(seen.values()));
        }, scanDuration, TimeUnit.MILLISECONDS));
        return true;
    }

    /** Stops all running scans without a completion report. */
    public synchronized void cancelScan() {
        for (Future<?> f : mScans) f.cancel(false);
        mScans.clear();
    }

    /** A handle on the device at a MAC, or null for a malformed address. */
    public CRPBleDevice getBleDevice(String macAddress) {
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) return null;
        return new SimBleDevice(macAddress);
    }
}
