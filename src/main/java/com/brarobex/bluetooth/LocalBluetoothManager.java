package com.brarobex.bluetooth;

import android.content.Context;

/**
 * Entry point of the Bluetooth part: one instance for the application, holding the adapter, the
 * device cache, the event manager and the profile manager.
 */
public final class LocalBluetoothManager {
    private static LocalBluetoothManager sInstance;

    private final Context mContext;
    private final LocalBluetoothProfileManager mProfileManager;

    private LocalBluetoothManager(Context context) {
        mContext = context;
        LocalBluetoothAdapter adapter = LocalBluetoothAdapter.getInstance();
        CachedBluetoothDeviceManager deviceManager = new CachedBluetoothDeviceManager();
        BluetoothEventManager eventManager = new BluetoothEventManager(adapter, deviceManager, context);
        mProfileManager = new LocalBluetoothProfileManager(context, adapter, deviceManager, eventManager);
        eventManager.registerReceiver();
    }

    /**
     * Gives the one instance of this application, built from its application context on the
     * first call.
     */
    public static synchronized LocalBluetoothManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new LocalBluetoothManager(appContext);
        }
        return sInstance;
    }

    public LocalBluetoothProfileManager getProfileManager() {
        return mProfileManager;
    }
}
