/*
 * Declares what a head-unit profile answers: readiness and capability queries, connecting and
 * disconnecting a device, and two callbacks through which the event manager forwards the adapter
 * state and each device's connection state.
 */
package com.brarobex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * A Bluetooth profile of the head unit, as the profile manager and the event manager drive it.
 *
 * @see LocalBluetoothProfileManager
 */
public interface LocalBluetoothProfile {

    boolean isConnectable();

    boolean isAutoConnectable();

    boolean isProfileReady();

    int getOrdinal();

    String getName();

    List<BluetoothDevice> getConnectedDevices();

    boolean connect(BluetoothDevice device);

    boolean disconnect(BluetoothDevice device);

    int getConnectionStatus(BluetoothDevice device);

    void handleBtStateChanged(int state);

    void handleProfileStateChanged(BluetoothDevice device, int state);
}
