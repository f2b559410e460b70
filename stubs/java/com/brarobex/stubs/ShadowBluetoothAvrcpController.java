package com.brarobex.stubs;

import android.bluetooth.BluetoothAvrcpController;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bluetooth stack's AVRCP controller profile proxy: keeps each device's
 * connection state, which the AVRCP service stand-in sets as the phone connects.
 */
@Implements(BluetoothAvrcpController.class)
public class ShadowBluetoothAvrcpController {
    private final ProfileConnections mConnections =
            new ProfileConnections(BluetoothAvrcpController.ACTION_CONNECTION_STATE_CHANGED);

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

    /** Sets the state and broadcasts the change. */
    public void setConnectionState(BluetoothDevice device, int state) {
        mConnections.set(device, state);
    }
}
