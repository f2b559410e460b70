package com.brarobex.stubs;

import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bluetooth stack's A2DP sink profile proxy: keeps each device's connection state;
 * connect and disconnect change it and broadcast the change.
 */
@Implements(BluetoothA2dpSink.class)
public class ShadowBluetoothA2dpSink {
    private final ProfileConnections mConnections =
            new ProfileConnections(BluetoothA2dpSink.ACTION_CONNECTION_STATE_CHANGED);

    @Implementation
    protected List<BluetoothDevice> getConnectedDevices() {
        return mConnections.matching(BluetoothProfile.STATE_CONNECTED);
    }

    @Implementation
    protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return mConnections.matching(states);
    }

    @Implementation
    protected int getConnectionState(BluetoothDevice device) {
        return mConnections.get(device);
    }

    /**
     * Returns true and sets STATE_CONNECTED at once, unlike Android, which connects asynchronously
     * through STATE_CONNECTING and returns false while Bluetooth is off.
     */
    @Implementation
    protected boolean connect(BluetoothDevice device) {
        mConnections.set(device, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        mConnections.set(device, BluetoothProfile.STATE_DISCONNECTED);
        return true;
    }
}
