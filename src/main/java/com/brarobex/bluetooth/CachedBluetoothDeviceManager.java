/*
 * Keeps the remote devices that profiles have reported, found by BluetoothDevice equality through
 * a linear scan. addDevice always appends a new entry without checking for an existing one, so
 * callers look up first, as the event manager does before adding.
 */
package com.brarobex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote devices that the profiles have seen.
 */
public final class CachedBluetoothDeviceManager {

    private final List<CachedBluetoothDevice> mCachedDevices = new ArrayList<CachedBluetoothDevice>();

    public synchronized CachedBluetoothDevice findDevice(BluetoothDevice device) {
        for (CachedBluetoothDevice cachedDevice : mCachedDevices) {
            if (cachedDevice.getDevice().equals(device)) {
                return cachedDevice;
            }
        }
        return null;
    }

    synchronized CachedBluetoothDevice addDevice(LocalBluetoothAdapter adapter,
            LocalBluetoothProfileManager profileManager, BluetoothDevice device) {
        CachedBluetoothDevice newDevice = new CachedBluetoothDevice(device);
        mCachedDevices.add(newDevice);
        return newDevice;
    }
}
