/*
 * Wraps the platform's default BluetoothAdapter in one shared instance, which is rebuilt whenever
 * getDefaultAdapter returns a different object, so callers do not keep a replaced adapter. Opening
 * and closing profile proxies and cancelling discovery pass straight through to the wrapped
 * adapter.
 */
package com.brarobex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

/**
 * Wraps the default BluetoothAdapter for the profiles and the player utility.
 */
public final class LocalBluetoothAdapter {
    private static final String TAG = "LocalBluetoothAdapter";

    private static LocalBluetoothAdapter sInstance;

    private final BluetoothAdapter mAdapter;

    private LocalBluetoothAdapter(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Gives the wrapper of the current default adapter, made anew only when that adapter changes.
     */
    static synchronized LocalBluetoothAdapter getInstance() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The comparison is by identity: a different default adapter object yields a new wrapper,
        // while the same object keeps the cached one.
        if (sInstance == null || sInstance.mAdapter != adapter) {
            sInstance = new LocalBluetoothAdapter(adapter);
        }
        return sInstance;
    }

    void getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        mAdapter.getProfileProxy(context, listener, profile);
    }

    void closeProfileProxy(int profile, BluetoothProfile proxy) {
        mAdapter.closeProfileProxy(profile, proxy);
    }

    void stopScanning() {
        // Cancelling only while discovery runs keeps both the call and its log line out of the
        // idle case.
        if (mAdapter.isDiscovering()) {
            Log.d(TAG, "stopScanning");
            mAdapter.cancelDiscovery();
        }
    }
}
