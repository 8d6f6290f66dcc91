package com.garrilor.bleapi.conn;

import android.bluetooth.BluetoothDevice;

/**
 * Interface for BLE device information and connection.
 *
 * <p>Represents a BLE peripheral device.
 * Call {@link #connect()} to obtain a {@link CRPBleConnection} instance.
 */
public interface CRPBleDevice {

    /**
     * Get the Bluetooth device name.
     *
     * @return The device name, or null if not available.
     */
    String getName();

    /**
     * Get the MAC address of this device.
     *
     * @return The MAC address string, or null if not available.
     */
    String getMacAddress();

    /**
     * Get the underlying Android BluetoothDevice object.
     *
     * @return The Android BluetoothDevice object, or null if not available.
     */
    BluetoothDevice getBluetoothDevice();

    /**
     * Connect to this device.
     *
     * <p>The returned {@link CRPBleConnection} instance should be closed when done
     * by calling {@link CRPBleConnection#close()}.
     *
     * @return Connection interface for operations, or null if not available.
     */
    CRPBleConnection connect();

    /**
     * Disconnect the BLE connection for this device.
     */
    void disconnect();

    /**
     * Check if this device is currently connected.
     *
     * @return true if device is connected, false otherwise.
     */
    boolean isConnected();
}
