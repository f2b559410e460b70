/*
 * Represents the AVRCP controller role as a LocalBluetoothProfile by pairing two asynchronous
 * connections: the framework BluetoothAvrcpController proxy, used for connection state and device
 * lists, and a bound IBluetoothAvrcpCt service, used for commands and queries. The constructor
 * starts both, and the profile becomes ready only once both have connected, as counted in
 * mProxyCnt; it then notifies the profile manager. Playback features go through an optional
 * AvrcpCtPlayerUtility created by regPlayerUtility, and until then most player methods only log.
 * Incoming results arrive as intents through mAvrcpCtHandler, which forwards each known action to
 * that player, while Bluetooth on and off rebind or tear down the service.
 */
package com.brarobex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAvrcpController;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothUuid;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * AvrcpControllerProfile handles Bluetooth AvrcpController
 */
public final class AvrcpControllerProfile implements LocalBluetoothProfile {
    private static final String TAG = "AvrcpControllerProfile";
    private static final boolean D = true;
    private static final boolean V = false;

    /**
     * The six ACTION_ names are matched in mAvrcpCtHandler and forwarded to the matching player
     * handler; the remaining names are extra keys.
     */
    public static final String ACTION_GET_CAPABILITY_CNF =
                    "com.brarobex.bluetooth.avrcpct.profile.action.GET_CAPABILITY_CNF";
    public static final String EVENTS_SUPPORTED = "com.brarobex.bluetooth.avrcpct.profile.extra.EVENTS";
    public static final String CAPABILITY_ID = "com.brarobex.bluetooth.avrcpct.profile.extra.CAPABILITY_ID";
    public static final String COUNT = "com.brarobex.bluetooth.avrcpct.profile.extra.COUNT";

    public static final String ACTION_GET_ELEMENT_ATTRIBUTES =
                "com.brarobex.bluetooth.avrcpct.profile.action.GET_ELEMENT_ATTRIBUTES";
    public static final String ATTRIBUTE_ID = "com.brarobex.bluetooth.avrcpct.profile.extra.ATTRIBUTE_ID";
    public static final String VALUE = "com.brarobex.bluetooth.avrcpct.profile.extra.VALUE";

    public static final String ACTION_GET_PLAYER_STATUS =
                "com.brarobex.bluetooth.avrcpct.profile.action.GET_PLAYER_STATUS";
    public static final String PLAY_STATUS = "com.brarobex.bluetooth.avrcpct.profile.extra.PLAY_STATUS";
    public static final String SONG_LENGTH = "com.brarobex.bluetooth.avrcpct.profile.extra.SONG_LENGTH";
    public static final String SONG_POSITION = "com.brarobex.bluetooth.avrcpct.profile.extra.SONG_POSITION";

    public static final String ACTION_EVENT_NOTIFICATION_CHANGED =
                "com.brarobex.bluetooth.avrcpct.profile.action.ACTION_EVENT_NOTIFICATION_CHANGED";
    public static final String EVENT_ID = "com.brarobex.bluetooth.avrcpct.profile.extra.EVENTID";

    public static final String CTYPE = "com.brarobex.bluetooth.avrcpct.profile.extra.CTYPE";
    public static final String PARAM = "com.brarobex.bluetooth.avrcpct.profile.extra.PARAM";

    public static final String ACTION_PASSTHROUGH_COMMAND_CNF =
                "com.brarobex.bluetooth.avrcpct.profile.action.PASSTHROUGH_COMMAND_CNF";
    public static final String KEY_VALUE = "com.brarobex.bluetooth.avrcpct.profile.extra.KEY_VALUE";
    public static final String KEY_STATE = "com.brarobex.bluetooth.avrcpct.profile.extra.KEY_STATE";

    public static final String ACTION_REMOTE_RC_FEATURES =
                "com.brarobex.bluetooth.avrcpct.profile.action.REMOTE_RC_FEATURES";
    public static final String FEATURES_VALUE = "com.brarobex.bluetooth.avrcpct.profile.extra.FEATURES_VALUE";

    private Context mContext;
    private final LocalBluetoothAdapter mLocalAdapter;
    private final CachedBluetoothDeviceManager mDeviceManager;
    private final LocalBluetoothProfileManager mProfileManager;

    /**
     * UUIDs a remote device advertises when it offers the AVRCP target role, the counterpart of
     * this controller.
     */
    static final ParcelUuid[] TARGET_UUIDS = {
        BluetoothUuid.AVRCP_TARGET,
    };

    /**
     * Name returned by getName and passed to the profile manager on service connect and
     * disconnect.
     */
    static final String NAME = "AVRCP_CT";

    /**
     * Number of the two connections (framework proxy and service binding) currently up. Each
     * connect adds one, each disconnect subtracts one but never below 0, and STATE_OFF resets it
     * to 0.
     */
    private int mProxyCnt = 0;

    /**
     * Readiness needs both connections. With the proxy connected the count is 1; the service
     * connection then makes it 2, which sets mIsProfileReady and calls the manager's
     * onServiceConnected.
     */
    private static final int MAX_PROXY_CNT = 2;

    /**
     * Set only when mProxyCnt reaches MAX_PROXY_CNT, and cleared when the framework proxy
     * disconnects.
     */
    private boolean mIsProfileReady;

    /**
     * Framework proxy, null until the listener connects and again after it disconnects. While it
     * is null, queries fall back to a disconnected state or an empty list.
     */
    private BluetoothAvrcpController mProxy;

    /**
     * Binder interface of the controller service. It is null until the binding connects and again
     * after a disconnect or STATE_OFF, and every command method checks it before calling.
     */
    private IBluetoothAvrcpCt mService;

    // Set while the binding made by doBind stands, whether or not its service has connected yet.
    private boolean mBound;

    /**
     * Optional playback helper, null until regPlayerUtility and again after STATE_OFF, so each
     * player method checks it first.
     */
    private AvrcpCtPlayerUtility mPlayer = null;

    // List of calback functions
    public interface MetadataCallback
    {
        /**
         * Receives the current track's title, album and artist.
         */
        void onMetadataChanged(String title, String album, String artist);
        /**
         * Receives the play status byte together with the track duration and position.
         */
        void onPlayStatusChanged(byte status, int duration, int position);
    }

    /**
     * Receives the framework proxy for BluetoothProfile.AVRCP_CONTROLLER requested in the
     * constructor, which counts as one of the two connections needed for readiness.
     */
    private final class AvrcpControllerServiceListener
                        implements BluetoothProfile.ServiceListener {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if(D) Log.d(TAG,"Bluetooth service connected");
            mProxy = (BluetoothAvrcpController) proxy;
            // Drains the returned list by removing its head until it is empty. Each
            // already-connected device is looked up, added to the device manager if unknown, then
            // marked connected and refreshed. A null list skips the loop.
            List<BluetoothDevice> deviceList = mProxy.getConnectedDevices();
            // Create AVRCP devices for already connected headset
            while ((deviceList != null) && (!deviceList.isEmpty())) {
                BluetoothDevice nextDevice = deviceList.remove(0);
                CachedBluetoothDevice device = mDeviceManager.findDevice(nextDevice);
                if (device == null) {
                    if(D) Log.w(TAG,"AvrcpControllerProfile found new device: " + nextDevice);
                    device = mDeviceManager.addDevice(mLocalAdapter, mProfileManager, nextDevice);
                }
                device.onProfileStateChanged(AvrcpControllerProfile.this,
                                             BluetoothProfile.STATE_CONNECTED);
                device.refresh();
            }

            // Locks on this listener object. The count and the readiness check change together, so
            // only the call that brings the count to 2 notifies the manager.
            synchronized(this) {
                mProxyCnt++;
                if (mProxyCnt == MAX_PROXY_CNT) {
                    mIsProfileReady=true;
                    mProfileManager.onServiceConnected(getName());
                }
            }
        }

        public void onServiceDisconnected(int profile) {
            if(D) Log.d(TAG,"Bluetooth service disconnected");
            // Readiness and the proxy are cleared before the manager is told, and the count is
            // then decremented but never below 0.
            mIsProfileReady=false;
            mProxy = null;
            mProfileManager.onServiceDisconnected(getName());

            synchronized(this) {
                mProxyCnt--;
                if (mProxyCnt < 0) {
                    mProxyCnt = 0;
                }
            }
        }
    }

    /**
     * The second connection, made by doBind. Its callbacks lock on this object, which is
     * mConnection itself, the same lock that close and handleBtStateChanged use.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if(D) Log.d(TAG,"Proxy object connected");
            // asInterface wraps the raw binder in the IBluetoothAvrcpCt interface that all command
            // methods call.
            mService = IBluetoothAvrcpCt.Stub.asInterface(service);

            synchronized(this) {
                mProxyCnt++;
                if (mProxyCnt == MAX_PROXY_CNT) {
                    mIsProfileReady=true;
                    mProfileManager.onServiceConnected(getName());
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if(D) Log.d(TAG,"Proxy object disconnected");
            // Only the binder is cleared here; the count falls by one, floored at 0.
            mService = null;

            synchronized(this) {
                mProxyCnt--;
                if (mProxyCnt < 0) {
                    mProxyCnt = 0;
                }
            }
        }
    };

    AvrcpControllerProfile(Context context, LocalBluetoothAdapter adapter,
                        CachedBluetoothDeviceManager deviceManager,
                        LocalBluetoothProfileManager profileManager) {
        mContext = context;
        mLocalAdapter = adapter;
        mDeviceManager = deviceManager;
        mProfileManager = profileManager;
        // Both connections are requested here and complete later through the callbacks above. A
        // freshly built profile is therefore not ready, and mProxy and mService stay null until
        // then.
        mLocalAdapter.getProfileProxy(context, new AvrcpControllerServiceListener(),
                BluetoothProfile.AVRCP_CONTROLLER);
        doBind();
    }

    /**
     * Resolves the service interface name to a system component and binds to it as the current
     * user. Returns false, leaving mBound unchanged, when no component resolves or the bind is
     * refused. The flags value 0 omits BIND_AUTO_CREATE, so the connection is reported only while
     * the service is running.
     */
    boolean doBind() {
        Intent intent = new Intent(IBluetoothAvrcpCt.class.getName());
        ComponentName comp = intent.resolveSystemService(mContext.getPackageManager(), 0);
        intent.setComponent(comp);
        if (comp == null || !mContext.bindServiceAsUser(intent, mConnection, 0,
                                                        android.os.Process.myUserHandle())) {
            Log.e(TAG, "Could not bind to Bluetooth AVRCP Controller Service with " + intent);
            return false;
        }
        mBound = true;
        return true;
    }

    /**
     * Releases the framework proxy if one was received. An error there is logged, and the unbind
     * below still runs.
     */
    void close() {
        if (mProxy != null) {
            try {
                mLocalAdapter.closeProfileProxy(BluetoothProfile.AVRCP_CONTROLLER, mProxy);
            } catch (Throwable t) {
                Log.w(TAG, "Error cleaning up HID proxy", t);
            }
        }
        // Unbinds while bound, even before the service has connected, under the same lock as the
        // Bluetooth state handling. Failures are logged and swallowed.
        synchronized (mConnection) {
            if (mBound) {
                try {
                    mContext.unbindService(mConnection);
                    mBound = false;
                } catch (Exception re) {
                    Log.e(TAG, "", re);
                }
            }
        }
    }

    /**
     * Runs close when the object is garbage-collected.
     */
    protected void finalize() {
        close();
    }

    public boolean isProfileReady() {
        return mIsProfileReady;
    }

    /**
     * The profile can be connected on request but is never chosen for automatic connection.
     */
    public boolean isConnectable() {
        return true;
    }

    public boolean isAutoConnectable() {
        return false;
    }

    public int getOrdinal() {
        return ORDINAL;
    }

    public String getName() {
        return NAME;
    }

    /**
     * Reports disconnected while no proxy is held, and otherwise the proxy's state for the device.
     */
    public int getConnectionStatus(BluetoothDevice device) {
        if (mProxy == null) return BluetoothProfile.STATE_DISCONNECTED;
        return mProxy.getConnectionState(device);
    }

    /**
     * Asks the service to connect; the device argument is not passed on. Returns true only when
     * the call reaches the service without a RemoteException, and false when the service is
     * missing or the call fails.
     */
    public boolean connect(BluetoothDevice device) {
        if (mService != null) {
            try {
                mService.connect();
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
        return false;
    }

    /**
     * Works like connect: the service disconnects without a device argument, and the result is
     * true only when the remote call completes.
     */
    public boolean disconnect(BluetoothDevice device) {
        if (mService != null) {
            try {
                mService.disconnect();
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
        return false;
    }

    /**
     * Only STATE_ON and STATE_OFF are handled; any other adapter state leaves everything
     * unchanged.
     */
    public void handleBtStateChanged(int state) {
        switch (state) {
        case BluetoothAdapter.STATE_ON:
            synchronized (mConnection) {
                try {
                    // Binds again only when no binder is held, so a live connection is not bound a
                    // second time.
                    if (mService == null) {
                        if (D) Log.d(TAG, "Binding service...");
                        doBind();
                    }
                } catch (Exception re) {
                    Log.e(TAG,"",re);
                }
            }
            break;
        case BluetoothAdapter.STATE_OFF:
            if (D) Log.d(TAG, "Unbinding service...");
            synchronized (mConnection) {
                try {
                    // The player is closed before the binder is dropped and the service is
                    // unbound. If unbindService throws, for example when nothing is bound, the
                    // exception is logged and the lines after it, including mBound = false and
                    // mProxyCnt = 0, are skipped.
                    if (mPlayer != null) {
                        mPlayer.close();
                        mPlayer = null;
                    }
                    mService = null;
                    mContext.unbindService(mConnection);
                    mBound = false;
                    mProxyCnt = 0;
                } catch (Exception ex) {
                    Log.e(TAG,"",ex);
                }
            }
            break;
        }
    }

    /**
     * Forwarded only while a player is registered; otherwise the change is dropped.
     */
    public void handleProfileStateChanged(BluetoothDevice device, int state) {
        if (mPlayer != null) {
            mPlayer.handleAvrcpStateChanged(device, state);
        }
    }

    /**
     * Returns a new empty list rather than null while no proxy is held.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        if (mProxy == null) {
            return new ArrayList<BluetoothDevice>(0);
        }
        return mProxy.getConnectedDevices();
    }

    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        if (mProxy == null) {
            return new ArrayList<BluetoothDevice>(0);
        }
        return mProxy.getDevicesMatchingConnectionStates(states);
    }

    /**
     * Creates the player once, and later calls keep the existing instance. STATE_OFF is the only
     * place it is cleared.
     */
    public void regPlayerUtility() {

        if (mPlayer == null) {
            mPlayer = new AvrcpCtPlayerUtility(mContext);
        }
    }

    /**
     * Without a player the state is dropped silently, unlike the player methods below, which log.
     */
    public void setAudioFocusState(int state) {

        if (mPlayer != null) {
            mPlayer.setAudioFoucsState(state);
        }
    }

    public void sendAvrcpCommand(BluetoothDevice device, int cmd) {

        // There are three paths. With a player the command is delegated; with neither a player nor
        // a proxy it is only logged; otherwise the key events are sent directly. The direct path
        // still needs mService, which sendPassThroughCmd checks on each of its two calls.
        if (mPlayer != null) {
            mPlayer.sendCommand(device, cmd);
        } else if (mProxy == null) {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        } else {
            // Each command is sent as an AVRCP pass-through key press and release
            switch (cmd) {
                // CMD_PLAY to CMD_STOP each map to one key code. Any other value is only logged and
                // nothing is sent.
                case AvrcpCtPlayerUtility.CMD_PLAY:
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_PLAY, AvrcpCtPlayerUtility.KEY_PRESS);
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_PLAY, AvrcpCtPlayerUtility.KEY_RELEASE);
                    break;
                case AvrcpCtPlayerUtility.CMD_PAUSE:
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_PAUSE, AvrcpCtPlayerUtility.KEY_PRESS);
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_PAUSE, AvrcpCtPlayerUtility.KEY_RELEASE);
                    break;
                case AvrcpCtPlayerUtility.CMD_PREV:
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_BACKWARD, AvrcpCtPlayerUtility.KEY_PRESS);
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_BACKWARD, AvrcpCtPlayerUtility.KEY_RELEASE);
                    break;
                case AvrcpCtPlayerUtility.CMD_NEXT:
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_FORWARD, AvrcpCtPlayerUtility.KEY_PRESS);
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_FORWARD, AvrcpCtPlayerUtility.KEY_RELEASE);
                    break;
                case AvrcpCtPlayerUtility.CMD_STOP:
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_STOP, AvrcpCtPlayerUtility.KEY_PRESS);
                    sendPassThroughCmd(device, AvrcpCtPlayerUtility.KEY_STOP, AvrcpCtPlayerUtility.KEY_RELEASE);
                    break;
                default:
                Log.d(TAG, "other cmd: " + cmd);
                break;
            }
        }
    }

    /**
     * Callbacks are held by the player, so a registration made before regPlayerUtility is only
     * logged and the callback is not kept.
     */
    public void regMetaCallback(MetadataCallback callback) {

        if (mPlayer != null) {
            mPlayer.registerCallback(callback);
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    public void unregMetaCallback(MetadataCallback callback) {

        if (mPlayer != null) {
            mPlayer.unregisterCallback(callback);
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Returns null before regPlayerUtility and after STATE_OFF.
     */
    public AvrcpCtPlayerUtility getPlayer() {
        return mPlayer;
    }

    /**
     * Returns 0 when no player is registered.
     */
    public byte getPlaybackStatus() {

        if (mPlayer != null) {

            return mPlayer.getPlaybackStatus();

        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
            return 0;
        }
    }

    /**
     * Passes the on/off flag to the player, or only logs when there is none.
     */
    public void setPlayerState(boolean on) {

        if (mPlayer != null) {
            mPlayer.onPlayerStateChanged(on);
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Delegates to the player, or only logs when there is none.
     */
    public void flushMetadata() {

         if (mPlayer != null) {
            mPlayer.flushMetadata();
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * sendAvrcpCommand calls this twice per command, first with KEY_PRESS and then with
     * KEY_RELEASE.
     */
    void sendPassThroughCmd(BluetoothDevice device, int keyCode, int keyState) {
        // Sent through the bound service. A missing service or a RemoteException is only logged.
        if (mService != null) {
            try {
                mService.sendPassThroughCmd(device, keyCode, keyState);
                return;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Returns nothing to the caller; as with the other service calls below, a missing service or a
     * RemoteException is only logged.
     */
    void getCapabilities(BluetoothDevice device, int cap_id) {
        if (mService != null) {
            try {
                mService.getCapabilities(device, cap_id);
                return;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * The identifier and attribute array go to the service unchanged, with num_attr passed
     * separately from attributes.length.
     */
    void getElementAttributes(long identifier, byte num_attr, int[] attributes) {
        if (mService != null) {
            try {
                mService.getElementAttributes(identifier, num_attr, attributes);
                return;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    void getPlayStatus() {
        if (mService != null) {
            try {
                mService.getPlayStatus();
                return;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * event_id and param are passed to the service unchanged.
     */
    void regNotifications(int event_id, int param) {
        if (mService != null) {
            try {
                mService.regNotifications(event_id, param);
                return;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }
    }

    // Receives Bluetooth intents.
    public BluetoothEventManager.Handler mAvrcpCtHandler =
        new BluetoothEventManager.Handler() {
            // Compares the action against each known name in turn and handles only the first
            // match. Each branch does nothing while no player is registered, and unknown actions
            // are ignored.
            public void onReceive(Context context, Intent intent, BluetoothDevice device) {
                String action = intent.getAction();

                if (D) Log.d(TAG, "onReceive: " + action);

                if (action.equals(AvrcpControllerProfile.ACTION_PASSTHROUGH_COMMAND_CNF)) {
                    if (mPlayer != null)
                        mPlayer.handlePassthroughCmdCnf(intent);
                } else if (action.equals(AvrcpControllerProfile.ACTION_REMOTE_RC_FEATURES)) {
                    if (mPlayer != null)
                        mPlayer.handleGetRemoteFeatures(intent);
                } else if (action.equals(AvrcpControllerProfile.ACTION_GET_CAPABILITY_CNF)) {
                    if (mPlayer != null)
                        mPlayer.handleGetCapabilityCnf(intent);
                } else if (action.equals(AvrcpControllerProfile.ACTION_GET_PLAYER_STATUS)) {
                    if (mPlayer != null)
                        mPlayer.handleGePlayerStatusCnf(intent);
                } else if (action.equals(AvrcpControllerProfile.ACTION_GET_ELEMENT_ATTRIBUTES)) {
                    if (mPlayer != null)
                        mPlayer.handleGetElementAttributesCnf(intent);
                } else if (action.equals(AvrcpControllerProfile.ACTION_EVENT_NOTIFICATION_CHANGED)) {
                    if (mPlayer != null)
                        mPlayer.handleRegNotificationChangedCnf(intent);
                } else if (action.equals("android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED")) {
                    if (mPlayer != null)
                        mPlayer.handleA2dpPlayStateChanged(intent);
                } else if (action.equals("android.bluetooth.headsetclient.profile.action.AG_CALL_CHANGED")) {
                    if (mPlayer != null)
                        mPlayer.handleHfCallStateChanged(intent);
                } else if (action.equals("com.android.music.musicservicecommand") ||
                           action.equals("com.android.music.musicservicecommand.pause")) {
                    if (mPlayer != null)
                        mPlayer.handleMusicCommand(intent);
                }
            }
    };

    /**
     * Value returned by getOrdinal.
     */
    private static final int ORDINAL = 3;
}
