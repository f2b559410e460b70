package com.brarobex.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The head unit's AVRCP controller service, bound by the action of this interface's name. Answers
 * come back as the broadcasts that AvrcpControllerProfile names.
 */
interface IBluetoothAvrcpCt {
    void connect();
    void disconnect();
    void getCapabilities(in BluetoothDevice device, int capabilityId);
    void getElementAttributes(long identifier, byte numAttr, in int[] attributes);
    void getPlayStatus();
    void regNotifications(int eventId, int param);
    void sendPassThroughCmd(in BluetoothDevice device, int keyCode, int keyState);
}
