/*
 * Builds the A2DP sink and AVRCP controller profiles, registers their broadcasts with the event
 * manager, and relays each profile's ready and lost notices to the app's listeners by profile
 * name. Construction order matters. The event manager receives this manager first, so devices
 * cached by profile handlers are linked to it, and every action is added before the caller
 * registers the receiver.
 */
package com.brarobex.bluetooth;

import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAvrcpController;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the A2DP sink and AVRCP controller profiles, routes their broadcasts, and tells the
 * app's listeners when a profile becomes ready or is lost.
 */
public final class LocalBluetoothProfileManager {
    /** Hears the name of each profile that becomes ready or is lost. */
    public interface ServiceListener {
        void onServiceConnected(String profileName);

        void onServiceDisconnected(String profileName);
    }

    /**
     * Copy-on-write, so a listener can add or remove listeners during a callback without
     * disturbing the loop in progress.
     */
    private final List<ServiceListener> mServiceListeners =
            new CopyOnWriteArrayList<ServiceListener>();

    private final A2dpSinkProfile mA2dpSinkProfile;
    private final AvrcpControllerProfile mAvrcpCtProfile;

    LocalBluetoothProfileManager(Context context, LocalBluetoothAdapter adapter,
            CachedBluetoothDeviceManager deviceManager, BluetoothEventManager eventManager) {
        eventManager.setProfileManager(this);
        mA2dpSinkProfile = new A2dpSinkProfile(context, adapter, deviceManager, this);
        mAvrcpCtProfile = new AvrcpControllerProfile(context, adapter, deviceManager, this);

        // These two actions carry connection state, so they go through addProfileHandler, which
        // also enrols both profiles for adapter on/off.
        eventManager.addProfileHandler(BluetoothA2dpSink.ACTION_CONNECTION_STATE_CHANGED, mA2dpSinkProfile);
        eventManager.addProfileHandler(BluetoothAvrcpController.ACTION_CONNECTION_STATE_CHANGED, mAvrcpCtProfile);

        // Every other action, whether playback, call or music-service command, goes to the AVRCP
        // controller's single handler; two of them are given as literal action strings.
        String[] avrcpCtActions = {
            AvrcpControllerProfile.ACTION_GET_CAPABILITY_CNF,
            AvrcpControllerProfile.ACTION_GET_ELEMENT_ATTRIBUTES,
            AvrcpControllerProfile.ACTION_GET_PLAYER_STATUS,
            AvrcpControllerProfile.ACTION_EVENT_NOTIFICATION_CHANGED,
            AvrcpControllerProfile.ACTION_PASSTHROUGH_COMMAND_CNF,
            AvrcpControllerProfile.ACTION_REMOTE_RC_FEATURES,
            "android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED",
            "android.bluetooth.headsetclient.profile.action.AG_CALL_CHANGED",
            AvrcpCtPlayerUtility.SERVICECMD,
            AvrcpCtPlayerUtility.PAUSE_ACTION,
        };
        for (String action : avrcpCtActions) {
            eventManager.addHandler(action, mAvrcpCtProfile.mAvrcpCtHandler);
        }
    }

    public A2dpSinkProfile getA2dpSinkProfile() {
        return mA2dpSinkProfile;
    }

    public AvrcpControllerProfile getAvrcpCtProfile() {
        return mAvrcpCtProfile;
    }

    public void addServiceListener(ServiceListener l) {
        mServiceListeners.add(l);
    }

    public void removeServiceListener(ServiceListener l) {
        mServiceListeners.remove(l);
    }

    /**
     * Listeners are called in registration order on the calling thread.
     */
    void onServiceConnected(String profileName) {
        for (ServiceListener l : mServiceListeners) {
            l.onServiceConnected(profileName);
        }
    }

    void onServiceDisconnected(String profileName) {
        for (ServiceListener l : mServiceListeners) {
            l.onServiceDisconnected(profileName);
        }
    }
}
