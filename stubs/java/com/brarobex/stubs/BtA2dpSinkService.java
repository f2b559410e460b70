package com.brarobex.stubs;

import android.bluetooth.BluetoothDevice;
import android.os.IBinder;

import com.brarobex.bluetooth.IBtA2dpSink;

/**
 * Stand-in for the head unit's IBtA2dpSink system service: it tells whether the phone streams to
 * the head unit, and keeps the audio output mode (0 none, 1 disabled, 2 enabled) and volume (id 3)
 * that the SDK sets.
 */
public final class BtA2dpSinkService extends IBtA2dpSink.Stub {
    private static final int AUDIO_PARAM_VOLUME = 3;

    private final SimulatedPhone mPhone;
    private IBinder mClient;
    private int mAudioMode = 0;
    private int mVolume = 0;

    BtA2dpSinkService(SimulatedPhone phone) {
        mPhone = phone;
    }

    public int getAudioMode() {
        return mAudioMode;
    }

    public int getVolume() {
        return mVolume;
    }

    @Override
    public void regClientBinder(IBinder client) {
        mClient = client;
    }

    @Override
    public boolean isA2dpPlaying(BluetoothDevice device) {
        return mPhone.getDevice().equals(device) && mPhone.isStreaming();
    }

    @Override
    public void setAudioParam(int id, int value) {
        if (id == AUDIO_PARAM_VOLUME) {
            mVolume = value;
        } else {
            mAudioMode = id;
        }
    }
}
