/*
 * Stand-in for the vendor's BLE SDK plugin crpblelib: its device implementation, one per MAC.
 */
package com.crrepa.ble.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.crrepa.ble.sim.SimWatch;

public final class SimBleDevice implements CRPBleDevice {

    private final String mMac;
    private final SimWatch mWatch;
    private SimBleConnection mConnection;

    public SimBleDevice(String mac) {
        mMac = mac;
        mWatch = SimWatch.find(mac);
    }

    @Override
    public String getName() {
        return mWatch == null ? null : mWatch.name;
    }

    @Override
    public String getMacAddress() {
        return mMac;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getRemoteDevice(mMac);
    }

    /** Starts connecting; the state walk reaches the listener set on the returned connection. */
    @Override
    public synchronized CRPBleConnection connect() {
        if (mConnection == null) mConnection = new SimBleConnection(mWatch);
        mConnection.connect();
        return mConnection;
    }

    @Override
    public synchronized void disconnect() {
        if (mConnection != null) mConnection.disconnect();
    }

    @Override
    public synchronized boolean isConnected() {
        return mConnection != null && mConnection.isConnected();
    }
}
