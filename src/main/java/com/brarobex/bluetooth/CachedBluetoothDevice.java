/*
 * Keeps one remote device's name and bond state, copied at construction and by refresh, together
 * with the connection state each profile last reported for it. Broadcast handlers write these
 * states while callers may read them elsewhere, so both map accesses are synchronized.
 */
package com.brarobex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * One remote device, with the connection state of each profile as last reported.
 */
public final class CachedBluetoothDevice {

    private final BluetoothDevice mDevice;
    private final Map<LocalBluetoothProfile, Integer> mProfileConnectionState =
            new HashMap<LocalBluetoothProfile, Integer>();

    private String mName;
    private int mBondState;

    CachedBluetoothDevice(BluetoothDevice device) {
        mDevice = device;
        refresh();
    }

    BluetoothDevice getDevice() {
        return mDevice;
    }

    synchronized void onProfileStateChanged(LocalBluetoothProfile profile, int newProfileState) {
        mProfileConnectionState.put(profile, newProfileState);
    }

    public synchronized int getProfileConnectionState(LocalBluetoothProfile profile) {
        Integer state = mProfileConnectionState.get(profile);
        // A profile that never reported for this device counts as disconnected.
        return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
    }

    /**
     * Copies the name and bond state as the device reports them at the time of the call.
     */
    void refresh() {
        mName = mDevice.getName();
        mBondState = mDevice.getBondState();
    }
}
