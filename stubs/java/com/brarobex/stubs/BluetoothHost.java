package com.brarobex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAvrcpController;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.brarobex.bluetooth.IBluetoothAvrcpCt;
import com.brarobex.bluetooth.IBtA2dpSink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the head unit's Bluetooth host: does its part before the app calls
 * LocalBluetoothManager.getInstance. It hands out the A2DP sink and AVRCP controller profile
 * proxies, and registers the IBtA2dpSink and IBluetoothAvrcpCt system services, both talking to
 * the simulated phone.
 */
public final class BluetoothHost {
    private static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";

    public final SimulatedPhone phone;
    public final BtA2dpSinkService a2dpSinkService;
    public final AvrcpCtService avrcpCtService;
    private final Application mApp;
    private final Map<Integer, BluetoothProfile> mProxies = new HashMap<Integer, BluetoothProfile>();

    private BluetoothHost(Application app, SimulatedPhone phone) {
        mApp = app;
        this.phone = phone;
        // The head unit's SDK holds these permissions on the device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        BluetoothA2dpSink a2dpSink = Shadow.newInstanceOf(BluetoothA2dpSink.class);
        BluetoothAvrcpController avrcpController = Shadow.newInstanceOf(BluetoothAvrcpController.class);
        mProxies.put(BluetoothProfile.A2DP_SINK, a2dpSink);
        mProxies.put(BluetoothProfile.AVRCP_CONTROLLER, avrcpController);
        for (Map.Entry<Integer, BluetoothProfile> proxy : mProxies.entrySet()) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(proxy.getKey(), proxy.getValue());
        }

        a2dpSinkService = new BtA2dpSinkService(phone);
        avrcpCtService = new AvrcpCtService(app, phone, Shadow.extract(avrcpController));
        registerSystemService(app, IBtA2dpSink.class.getName(), "BtA2dpSinkService", a2dpSinkService);
        registerSystemService(app, IBluetoothAvrcpCt.class.getName(), "AvrcpCtService", avrcpCtService);
    }

    public static BluetoothHost install(Application app, SimulatedPhone phone) {
        return new BluetoothHost(app, phone);
    }

    /**
     * Switches Bluetooth off or on as the device does: sets the adapter's state, broadcasts
     * ACTION_STATE_CHANGED, and tells each listener that getProfileProxy was given that its proxy
     * is gone (off) or back (on), which Robolectric's adapter does not do by itself.
     */
    public void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        int state = enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowAdapter.setState(state);
        shadowAdapter.setEnabled(enabled);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                        enabled ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
        Map<Integer, List<BluetoothProfile.ServiceListener>> listeners =
                ReflectionHelpers.getField(shadowAdapter, "bluetoothProfileServiceListeners");
        for (Map.Entry<Integer, List<BluetoothProfile.ServiceListener>> entry : listeners.entrySet()) {
            for (BluetoothProfile.ServiceListener listener : entry.getValue()) {
                if (enabled) {
                    listener.onServiceConnected(entry.getKey(), mProxies.get(entry.getKey()));
                } else {
                    listener.onServiceDisconnected(entry.getKey());
                }
            }
        }
    }

    /** A service of a system app that answers action, bound to binder. */
    private static void registerSystemService(Application app, String action, String name, IBinder binder) {
        ComponentName component = new ComponentName(BLUETOOTH_PACKAGE, BLUETOOTH_PACKAGE + "." + name);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = BLUETOOTH_PACKAGE;
        resolveInfo.serviceInfo.name = component.getClassName();
        resolveInfo.serviceInfo.applicationInfo = new ApplicationInfo();
        resolveInfo.serviceInfo.applicationInfo.packageName = BLUETOOTH_PACKAGE;
        resolveInfo.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), resolveInfo);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(component), component, binder);
    }
}
