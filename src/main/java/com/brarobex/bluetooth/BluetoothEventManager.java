/*
 * Dispatches Bluetooth broadcasts from one BroadcastReceiver through a map keyed by intent action,
 * passing each handler the intent's EXTRA_DEVICE. Handlers and profiles are added while the
 * profile manager is constructed, and registerReceiver must come after that, since the
 * IntentFilter is handed to the platform at that point. Profile handlers update the device cache
 * before the profile itself hears of a connection change. The adapter's on/off state is sent to
 * every profile that was added.
 */
package com.brarobex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One receiver on the application context that hands each registered action to its handler,
 * together with the intent's remote device.
 */
public final class BluetoothEventManager {
    private static final String TAG = "BluetoothEventManager";

    public interface Handler {
        void onReceive(Context context, Intent intent, BluetoothDevice device);
    }

    private final Context mContext;
    private final LocalBluetoothAdapter mLocalAdapter;
    private final CachedBluetoothDeviceManager mDeviceManager;
    private LocalBluetoothProfileManager mProfileManager;

    private final IntentFilter mFilter = new IntentFilter();
    /**
     * Each action has one handler; adding another handler for the same action replaces the first.
     */
    private final Map<String, Handler> mHandlerMap = new HashMap<String, Handler>();
    private final List<LocalBluetoothProfile> mProfiles = new ArrayList<LocalBluetoothProfile>();

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler handler = mHandlerMap.get(intent.getAction());
            if (handler != null) {
                // device is null for actions that carry no EXTRA_DEVICE, such as the adapter state
                // change.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                handler.onReceive(context, intent, device);
            }
        }
    };

    BluetoothEventManager(LocalBluetoothAdapter adapter,
            CachedBluetoothDeviceManager deviceManager, Context context) {
        mLocalAdapter = adapter;
        mDeviceManager = deviceManager;
        mContext = context;
        // Sends the adapter state to each profile added through addProfileHandler; a missing
        // EXTRA_STATE arrives as BluetoothAdapter.ERROR.
        addHandler(BluetoothAdapter.ACTION_STATE_CHANGED, new Handler() {
            public void onReceive(Context context, Intent intent, BluetoothDevice device) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                for (LocalBluetoothProfile profile : mProfiles) {
                    profile.handleBtStateChanged(state);
                }
            }
        });
    }

    /**
     * Must be set before any profile broadcast arrives, because addDevice receives this manager
     * when a new device is cached.
     */
    void setProfileManager(LocalBluetoothProfileManager profileManager) {
        mProfileManager = profileManager;
    }

    void addHandler(String action, Handler handler) {
        mHandlerMap.put(action, handler);
        mFilter.addAction(action);
    }

    /**
     * The profile hears the adapter's state and, under action, its devices' connection states.
     */
    void addProfileHandler(String action, final LocalBluetoothProfile profile) {
        // Adding the profile here is what places it in the adapter-state fan-out set up in the
        // constructor.
        mProfiles.add(profile);
        addHandler(action, new Handler() {
            public void onReceive(Context context, Intent intent, BluetoothDevice device) {
                // A missing EXTRA_STATE is treated as disconnected.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                Log.d(TAG, profile.getName() + " state " + state + " for " + device);
                CachedBluetoothDevice cachedDevice = mDeviceManager.findDevice(device);
                // A device is cached on its first reported state change, so the cache holds every
                // device a profile has reported.
                if (cachedDevice == null) {
                    cachedDevice = mDeviceManager.addDevice(mLocalAdapter, mProfileManager, device);
                }
                // The cache is updated before the profile is told, so a profile that reads the
                // device's state during handleProfileStateChanged sees the new value.
                cachedDevice.onProfileStateChanged(profile, state);
                profile.handleProfileStateChanged(device, state);
            }
        });
    }

    /** Starts delivery, once every handler has been added. */
    void registerReceiver() {
        // RECEIVER_EXPORTED lets broadcasts sent from outside the app reach the receiver; the
        // filter passed here holds every action added so far.
        mContext.registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_EXPORTED);
    }
}
