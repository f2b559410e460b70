/*
 * Checks that LocalBluetoothManager.getInstance hands out one shared instance, and that its A2DP
 * sink profile is named A2DP_SINK and not ready when no BluetoothHost is installed. It also checks
 * that an element-attributes broadcast sent through the application reaches the AVRCP controller's
 * metadata callback once the player utility is registered.
 */
package com.brarobex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalBluetoothManagerTest {

    @Test
    public void holdsBothProfilesAndRoutesAvrcpBroadcastsToThePlayer() {
        Context context = RuntimeEnvironment.getApplication();
        // The head unit's SDK runs with the Bluetooth permissions that its manifest asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        LocalBluetoothManager manager = LocalBluetoothManager.getInstance(context);
        assertSame(manager, LocalBluetoothManager.getInstance(context));
        LocalBluetoothProfileManager profiles = manager.getProfileManager();
        assertEquals("A2DP_SINK", profiles.getA2dpSinkProfile().getName());
        // No BluetoothHost is installed in this test, so nothing has connected the profile's
        // service yet.
        assertFalse(profiles.getA2dpSinkProfile().isProfileReady());

        AvrcpControllerProfile avrcp = profiles.getAvrcpCtProfile();
        avrcp.regPlayerUtility();
        final List<String> titles = new ArrayList<String>();
        avrcp.regMetaCallback(new AvrcpControllerProfile.MetadataCallback() {
            public void onMetadataChanged(String title, String album, String artist) {
                titles.add(title);
            }

            public void onPlayStatusChanged(byte status, int duration, int position) {
            }
        });

        // The extras describe one attribute: COUNT as a byte, then keys with the index suffix _0
        // holding attribute id 1 and its value. The callback is expected to take id 1 as the
        // title.
        Intent intent = new Intent(AvrcpControllerProfile.ACTION_GET_ELEMENT_ATTRIBUTES);
        intent.putExtra(AvrcpControllerProfile.COUNT, (byte) 1);
        intent.putExtra(AvrcpControllerProfile.ATTRIBUTE_ID + "_0", 1);
        intent.putExtra(AvrcpControllerProfile.VALUE + "_0", "Song");
        context.sendBroadcast(intent);
        // The broadcast reaches its receiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Song"), titles);
    }
}
