/*
 * Builds the Bluetooth object graph once per application context: the adapter wrapper, the device
 * cache, the event manager, and the profile manager that wires its profiles' broadcasts into the
 * event manager. Callers reach the profiles through getInstance and getProfileManager.
 */
package com.brarobex.bluetooth;

import android.content.Context;

/**
 * Entry point of the Bluetooth part: one instance for the application, holding the adapter, the
 * device cache, the event manager and the profile manager.
 */
public final class LocalBluetoothManager {
    private static LocalBluetoothManager sInstance;

    private final Context mContext;
    private final CachedBluetoothDeviceManager mCachedDeviceManager;
    private final LocalBluetoothProfileManager mProfileManager;

    private LocalBluetoothManager(Context context) {
        mContext = context;
        LocalBluetoothAdapter adapter = LocalBluetoothAdapter.getInstance();
        mCachedDeviceManager = new CachedBluetoothDeviceManager();
        BluetoothEventManager eventManager = new BluetoothEventManager(adapter, mCachedDeviceManager, context);
        mProfileManager = new LocalBluetoothProfileManager(context, adapter, mCachedDeviceManager, eventManager);
        // The receiver is registered only after the profile manager's constructor has added every
        // handler and action to the event manager's filter.
        eventManager.registerReceiver();
    }

    /**
     * Gives the one instance of this application, built from its application context on the
     * first call.
     */
    public static synchronized LocalBluetoothManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity: a different application context, such as a fresh Robolectric
        // application in the next test, replaces the instance with a new graph and a new receiver.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new LocalBluetoothManager(appContext);
        }
        return sInstance;
    }

    public CachedBluetoothDeviceManager getCachedDeviceManager() {
        return mCachedDeviceManager;
    }

    public LocalBluetoothProfileManager getProfileManager() {
        return mProfileManager;
    }
}
