package com.brarobex.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The connection state of each remote device on one profile, as the Bluetooth stack keeps it; a
 * change is broadcast under the profile's ACTION_CONNECTION_STATE_CHANGED, as the device does.
 */
final class ProfileConnections {
    private final String mAction;
    private final Map<BluetoothDevice, Integer> mStates = new LinkedHashMap<BluetoothDevice, Integer>();

    ProfileConnections(String action) {
        mAction = action;
    }

    /** A new list each call, which the caller may change. */
    synchronized List<BluetoothDevice> matching(int... states) {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (Map.Entry<BluetoothDevice, Integer> entry : mStates.entrySet()) {
            for (int state : states) {
                if (entry.getValue() == state) {
                    devices.add(entry.getKey());
                }
            }
        }
        return devices;
    }

    synchronized int get(BluetoothDevice device) {
        return mStates.getOrDefault(device, BluetoothProfile.STATE_DISCONNECTED);
    }

    void set(BluetoothDevice device, int state) {
        int previous;
        synchronized (this) {
            previous = get(device);
            mStates.put(device, state);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(mAction)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous));
    }
}
