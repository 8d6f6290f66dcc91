package com.garrilor.bleapi.scan.bean;

import android.bluetooth.BluetoothDevice;

import com.garrilor.bleapi.internal.PluginBackedBean;

/**
 * One scan sighting: the device, its advertised name and signal strength.
 */
public final class CRPScanDevice extends PluginBackedBean {

    private CRPScanDevice(Object plugin) {
        super(plugin);
    }

    /**
     * A null input returns null rather than an empty sighting.
     */
    public static CRPScanDevice from(Object pluginObject) {
        return pluginObject == null ? null : new CRPScanDevice(pluginObject);
    }

    /** The Android device for the sighted MAC */
    public BluetoothDevice getDevice() {
        return (BluetoothDevice) get("getDevice");
    }

    /** Advertised name */
    public String getName() {
        return (String) get("getName");
    }

    /** Signal strength in dBm */
    public int getRssi() {
        return getInt("getRssi");
    }
}
