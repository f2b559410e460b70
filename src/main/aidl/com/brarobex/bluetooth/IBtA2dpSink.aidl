package com.brarobex.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The head unit's A2DP sink service, bound by the action of this interface's name.
 */
interface IBtA2dpSink {
    void regClientBinder(IBinder client);
    boolean isA2dpPlaying(in BluetoothDevice device);
    void setAudioParam(int id, int value);
}
