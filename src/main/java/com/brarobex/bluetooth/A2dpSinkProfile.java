/*
 * Wraps A2DP Sink as a LocalBluetoothProfile that depends on two independent asynchronous
 * connections. The constructor requests the framework BluetoothA2dpSink proxy, whose callbacks
 * arrive in A2dpSinkServiceListener, and binds the IBtA2dpSink system service, whose callbacks
 * arrive in mConnection. Each successful connection increments mProxyCnt, and the profile becomes
 * ready and notifies LocalBluetoothProfileManager only when both are up. Connect, disconnect and
 * state queries go through the proxy, while play state and audio parameters go through the bound
 * service. handleBtStateChanged rebinds the service when the adapter turns on and unbinds it when
 * the adapter turns off; close releases both connections.
 */
package com.brarobex.bluetooth;

import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothUuid;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Local Bluetooth profile for A2DP Sink.
 *
 * @see LocalBluetoothProfileManager
 */
public final class A2dpSinkProfile implements LocalBluetoothProfile {

    private Context mContext;

    private BluetoothA2dpSink mProxy;
    /**
     * Null until the bound service connects, and null again after it disconnects or the adapter
     * turns off.
     */
    private IBtA2dpSink mService;
    // Set while the binding made by doBind stands, whether or not its service has connected yet.
    private boolean mBound;
    /**
     * Number of the two connections currently up; disconnect handlers clamp it so it never goes
     * below zero.
     */
    private int mProxyCnt = 0;
    private static final int MAX_PROXY_CNT = 2;
    /**
     * Set when mProxyCnt reaches MAX_PROXY_CNT and cleared only when the framework proxy
     * disconnects.
     */
    private boolean mIsProfileReady;

    private final LocalBluetoothAdapter mLocalAdapter;
    private final CachedBluetoothDeviceManager mDeviceManager;
    private final LocalBluetoothProfileManager mProfileManager;

    static final ParcelUuid[] SOURCE_UUIDS = {
        BluetoothUuid.A2DP_SOURCE,
        BluetoothUuid.ADV_AUDIO_DIST,
    };

    static final String NAME = "A2DP_SINK";
    private static final int ORDINAL = 1;

    private static final String TAG = "A2dpSinkProfile";
    private static boolean D = true;

    private final class A2dpSinkServiceListener
            implements BluetoothProfile.ServiceListener {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (D) {
                Log.d(TAG,"Bluetooth service connected");
            }
            // The cast holds because the constructor requested BluetoothProfile.A2DP_SINK.
            mProxy = (BluetoothA2dpSink) proxy;
            // We just bound to the service, so refresh the UI for any connected A2DP devices.
            List<BluetoothDevice> deviceList = mProxy.getConnectedDevices();
            // Drains the returned list from its head, so each device already connected is marked
            // connected and refreshed once; unknown devices are added to the cache first.
            while (deviceList != null && !deviceList.isEmpty()) {
                BluetoothDevice nextDevice = deviceList.remove(0);
                CachedBluetoothDevice device = mDeviceManager.findDevice(nextDevice);
                // we may add a new device here, but generally this should not happen
                if (device == null) {
                    Log.w(TAG, "A2dpProfile found new device: " + nextDevice);
                    device = mDeviceManager.addDevice(mLocalAdapter, mProfileManager, nextDevice);
                }
                device.onProfileStateChanged(A2dpSinkProfile.this, BluetoothProfile.STATE_CONNECTED);
                device.refresh();
            }
            synchronized (this) {
                mProxyCnt++;
                // Example: the proxy connects first (count 1), then the service connects (count
                // 2), so readiness is set and the manager is told once; because the test is
                // equality, a further increment does not notify again.
                if (mProxyCnt == MAX_PROXY_CNT) {
                    mIsProfileReady=true;
                    mProfileManager.onServiceConnected(getName());
                }
            }
        }

        public void onServiceDisconnected(int profile) {
            if (D) {
                Log.d(TAG,"Bluetooth service disconnected");
            }
            // Readiness and the proxy are cleared and the manager is told before the count is
            // decremented.
            mIsProfileReady=false;
                mProxy = null;
                mProfileManager.onServiceDisconnected(getName());
            synchronized (this) {
                mProxyCnt--;
                if (mProxyCnt < 0) {
                    mProxyCnt = 0;
                }
            }
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (D) {
                Log.d(TAG,"Proxy object connected");
            }
            mService = IBtA2dpSink.Stub.asInterface(service);
            try {
                // Hands the service a fresh Binder; a RemoteException is only logged, and the
                // connection still counts toward readiness.
                mService.regClientBinder(new Binder());
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
            synchronized (this) {
                mProxyCnt++;
                if (mProxyCnt == MAX_PROXY_CNT) {
                    mIsProfileReady=true;
                    mProfileManager.onServiceConnected(getName());
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (D) {
                Log.d(TAG,"Proxy object disconnected");
            }
            // Only the service reference and the count change here; mIsProfileReady keeps its
            // value.
            mService = null;
            synchronized (this) {
                mProxyCnt--;
                if (mProxyCnt < 0) {
                    mProxyCnt = 0;
                }
            }
        }
    };

    A2dpSinkProfile(Context context, LocalBluetoothAdapter adapter,
            CachedBluetoothDeviceManager deviceManager,
            LocalBluetoothProfileManager profileManager) {
        mContext = context;
        mLocalAdapter = adapter;
        mDeviceManager = deviceManager;
        mProfileManager = profileManager;
        // Both connections are started here, and neither has completed when the constructor
        // returns.
        mLocalAdapter.getProfileProxy(context, new A2dpSinkServiceListener(),
                BluetoothProfile.A2DP_SINK);

        doBind();
    }

    boolean doBind() {
        Intent intent = new Intent(IBtA2dpSink.class.getName());
        // Gives null when no matching system service resolves, and that case is reported as a bind
        // failure below.
        ComponentName comp = intent.resolveSystemService(mContext.getPackageManager(), 0);
        intent.setComponent(comp);
        // The null test short-circuits, so binding is attempted only with a resolved component;
        // mBound is set only when bindServiceAsUser returns true.
        if (comp == null || !mContext.bindServiceAsUser(intent, mConnection, 0,
            android.os.Process.myUserHandle())) {
            Log.e(TAG, "Could not bind to Bluetooth A2DP Sink Service with " + intent);
            return false;
        }
        mBound = true;
        return true;
    }

    /**
     * Closes the framework proxy (errors are only logged), then unbinds under the mConnection lock
     * if bound; mProxy and mService are not cleared here.
     */
    void close() {
        if (mProxy != null) {
            try {
                mLocalAdapter.closeProfileProxy(BluetoothProfile.A2DP_SINK, mProxy);
            } catch (Throwable t) {
                Log.w(TAG, "Error cleaning up HID proxy", t);
            }
        }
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

    public boolean isConnectable() {
        return true;
    }

    public boolean isAutoConnectable() {
        return true;
    }
    public boolean isProfileReady() {
        return mIsProfileReady;
    }
    public int getOrdinal() {
        return ORDINAL;
    }

    public String getName() {
        return NAME;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        if (mProxy == null) {
            return new ArrayList<BluetoothDevice>(0);
        }

        return mProxy.getConnectedDevices();
    }

   /**
    * Already-connected sources are only logged, not disconnected, before the new device is
    * connected.
    */
   public boolean connect(BluetoothDevice device) {
        if (mProxy == null) return false;

        List<BluetoothDevice> sources = getConnectedDevices();
        if (sources != null) {
            for (BluetoothDevice source : sources) {
                Log.d(TAG, "Not disconnecting device = " + source);
            }
        }
        return mProxy.connect(device);
    }

    public boolean disconnect(BluetoothDevice device) {
        if (mProxy == null) return false;
        return mProxy.disconnect(device);
    }

    public int getConnectionStatus(BluetoothDevice device) {
        // Before the proxy attaches, every device reports as disconnected.
        if (mProxy == null) return BluetoothProfile.STATE_DISCONNECTED;
        return mProxy.getConnectionState(device);
    }

    public void handleBtStateChanged(int state) {
        switch(state){
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            case BluetoothAdapter.STATE_ON:
                // Uses the same lock as close and the STATE_OFF branch; rebinds only when no
                // service is attached.
                synchronized (mConnection) {
                    try {
                        if (mService == null) {
                            if (D) Log.d(TAG,"Binding service...");
                            doBind();
                        }
                    } catch (Exception re) {
                        Log.e(TAG, "", re);
                    }
                }
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                break;
            case BluetoothAdapter.STATE_OFF:
                if (D) Log.d(TAG,"Unbinding service...");
                synchronized (mConnection) {
                    try {
                        // mService is cleared before unbinding, so it stays null even if
                        // unbindService throws, in which case mBound and mProxyCnt keep their
                        // values.
                        mService = null;
                        mContext.unbindService(mConnection);
                        mBound = false;
                        mProxyCnt = 0;
                    }catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
                break;
        }
    }

    public void handleProfileStateChanged(BluetoothDevice device, int state) {
        // Forwards A2DP state changes to the AVRCP controller's player when both exist; otherwise
        // the change is ignored.
        AvrcpControllerProfile avrcpctProfile = mProfileManager.getAvrcpCtProfile();
        if(avrcpctProfile != null && avrcpctProfile.getPlayer() != null) {
            avrcpctProfile.getPlayer().handleA2dpStateChanged(device, state);
        }
    }

    boolean isA2dpPlaying() {
        List<BluetoothDevice> soures;
        // Needs both connections; it asks the service about each device the proxy reports and
        // returns true at the first one that is playing.
        if (mService == null || mProxy == null) return false;
        soures = mProxy.getConnectedDevices();
        if (soures == null || soures.size() == 0) return false;
        for (BluetoothDevice source : soures) {
            try {
                if(mService.isA2dpPlaying(source)) {
                    return true;
                }
            } catch (RemoteException e) {
                // A failure for one source is logged, and the loop moves on to the next source.
                Log.e(TAG, e.toString());
            }
        }
        return false;
    }

    /**
     * Passes both values to the service unchanged; without a service it only warns, and adds a
     * stack trace when D is set.
     */
    public void setAudioParam(int set_volume_id ,int set_volume) {
        if (mService != null) {
            try {
                mService.setAudioParam(set_volume_id,set_volume);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
            if (D) Log.d(TAG, Log.getStackTraceString(new Throwable()));
        }

    }

    /**
     * Releases the proxy and the binding if the object is garbage collected without close being
     * called.
     */
    protected void finalize() {
        if (D) Log.d(TAG, "finalize()");
        close();
    }
}
