/*
 * Drives the A2DP sink and AVRCP controller profiles of LocalBluetoothManager against a
 * SimulatedPhone holding four tracks, installed into the application through BluetoothHost. start
 * installs the host, builds the manager, then idles the main looper so queued service connections
 * and broadcasts land. connectAvrcp adds the player utility and a callback that records metadata
 * as title/artist/album and every play status, then connects. JUnit makes a new instance per test,
 * so phone, metadata, statuses and host always start fresh. The tests cover profile readiness,
 * unbinding on close, A2DP connection and streaming, AVRCP commands, event registrations and
 * dropped key presses.
 */
package com.brarobex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.brarobex.stubs.BluetoothHost;
import com.brarobex.stubs.SimulatedPhone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth part against the Bluetooth host stand-in and its simulated phone. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMusicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The phone starts at track index 0, so the first metadata a connection reports is for One.
     */
    private final SimulatedPhone phone = new SimulatedPhone("00:11:22:AA:BB:CC",
            new SimulatedPhone.Track("One", "Artist 1", "Album 1", 200000),
            new SimulatedPhone.Track("Two", "Artist 2", "Album 2", 180000),
            new SimulatedPhone.Track("Three", "Artist 3", "Album 3", 160000),
            new SimulatedPhone.Track("Four", "Artist 4", "Album 4", 140000));
    private final BluetoothDevice device = phone.getDevice();
    private final List<String> metadata = new ArrayList<String>();
    private final List<Byte> statuses = new ArrayList<Byte>();
    private BluetoothHost host;

    /**
     * Robolectric runs main-looper work only when the test idles it. Each step that expects a
     * broadcast or service connection to have landed calls this first.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Order matters: host first, then the manager, then an idle. bringsBothProfilesUp repeats
     * these steps inline so it can add its listener before the idle runs.
     */
    private LocalBluetoothProfileManager start() {
        host = BluetoothHost.install(app, phone);
        LocalBluetoothProfileManager profiles = LocalBluetoothManager.getInstance(app).getProfileManager();
        idle();
        return profiles;
    }

    /** Registers the player utility and a metadata callback, and connects AVRCP. */
    private AvrcpControllerProfile connectAvrcp() {
        AvrcpControllerProfile avrcp = start().getAvrcpCtProfile();
        avrcp.regPlayerUtility();
        // The callback is registered before connect so that the answers delivered by the idle
        // after connecting reach it.
        avrcp.regMetaCallback(new AvrcpControllerProfile.MetadataCallback() {
            public void onMetadataChanged(String title, String album, String artist) {
                metadata.add(title + "/" + artist + "/" + album);
            }

            public void onPlayStatusChanged(byte status, int duration, int position) {
                statuses.add(status);
            }
        });
        // connect only has to accept the request here; the connection and the answers it triggers
        // arrive during the idle that follows.
        assertTrue(avrcp.connect(device));
        idle();
        return avrcp;
    }

    @Test
    public void bringsBothProfilesUp() {
        host = BluetoothHost.install(app, phone);
        LocalBluetoothProfileManager profiles = LocalBluetoothManager.getInstance(app).getProfileManager();
        List<String> ready = new ArrayList<String>();
        // Adding the listener before the idle lets it hear both service connections; sorting then
        // removes any dependence on the order in which they arrive.
        profiles.addServiceListener(new LocalBluetoothProfileManager.ServiceListener() {
            public void onServiceConnected(String profileName) {
                ready.add(profileName);
            }

            public void onServiceDisconnected(String profileName) {
            }
        });
        idle();
        Collections.sort(ready);
        assertEquals(List.of("A2DP_SINK", "AVRCP_CT"), ready);
        assertTrue(profiles.getA2dpSinkProfile().isProfileReady());
        assertTrue(profiles.getAvrcpCtProfile().isProfileReady());
    }

    @Test
    public void closeUnbindsServicesThatHaveNotConnectedYet() {
        host = BluetoothHost.install(app, phone);
        LocalBluetoothProfileManager profiles = LocalBluetoothManager.getInstance(app).getProfileManager();
        // Both profiles are closed before the looper has run, while their bindings are still
        // pending. Afterwards no bound service connection may remain.
        profiles.getA2dpSinkProfile().close();
        profiles.getAvrcpCtProfile().close();
        idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void connectsThePhoneAsAudioSource() {
        A2dpSinkProfile a2dp = start().getA2dpSinkProfile();
        assertTrue(a2dp.connect(device));
        idle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, a2dp.getConnectionStatus(device));
        // The state is checked twice: on the profile, and on the cached device record that the
        // manager keeps for the phone.
        CachedBluetoothDevice cached = LocalBluetoothManager.getInstance(app).getCachedDeviceManager().findDevice(device);
        assertEquals(BluetoothProfile.STATE_CONNECTED, cached.getProfileConnectionState(a2dp));

        assertFalse(a2dp.isA2dpPlaying());
        // No idle runs between each change on the phone and the check on isA2dpPlaying.
        phone.play();
        assertTrue(a2dp.isA2dpPlaying());
        phone.pause();
        assertFalse(a2dp.isA2dpPlaying());

        assertTrue(a2dp.disconnect(device));
        idle();
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, cached.getProfileConnectionState(a2dp));
    }

    @Test
    public void controlsThePhoneAndFollowsItsTracks() {
        AvrcpControllerProfile avrcp = connectAvrcp();
        // Right after connecting, only track One's metadata has arrived, and the last status
        // reported equals the phone's STOPPED.
        assertEquals(List.of("One/Artist 1/Album 1"), metadata);
        assertEquals(SimulatedPhone.STOPPED, (byte) statuses.get(statuses.size() - 1));

        // The play key must reach the phone. Its new status then comes back both through the
        // callback and through getPlaybackStatus, compared against AvrcpCtPlayerUtility.PLAYING on
        // the head-unit side.
        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_PLAY);
        idle();
        assertEquals(SimulatedPhone.PLAYING, phone.getPlayStatus());
        assertEquals(AvrcpCtPlayerUtility.PLAYING, (byte) statuses.get(statuses.size() - 1));
        assertEquals(AvrcpCtPlayerUtility.PLAYING, avrcp.getPlaybackStatus());

        // Moving the phone to its next track is expected to end the metadata list with track Two.
        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_NEXT);
        idle();
        assertEquals("Two/Artist 2/Album 2", metadata.get(metadata.size() - 1));
    }

    @Test
    public void sendsKeysStraightToThePhoneWithoutPlayerUtility() {
        // Without regPlayerUtility, connect or any idle, both keys are expected to reach the phone
        // at once and in order: it starts playing and moves from track index 0 to 1.
        AvrcpControllerProfile avrcp = start().getAvrcpCtProfile();
        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_PLAY);
        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_NEXT);
        assertEquals(SimulatedPhone.PLAYING, phone.getPlayStatus());
        assertEquals(1, phone.getTrackIndex());
    }

    @Test
    public void phoneWithoutEventsGetsNoRegistrationsButStillGetsCommands() {
        // Called with no arguments, so the phone supports no events. The test expects no
        // registration request and no metadata, while key commands still work.
        phone.setSupportedEvents();
        AvrcpControllerProfile avrcp = connectAvrcp();
        assertTrue(host.avrcpCtService.getRegistrationRequests().isEmpty());
        assertTrue(metadata.isEmpty());

        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_PLAY);
        idle();
        assertEquals(SimulatedPhone.PLAYING, phone.getPlayStatus());
    }

    @Test
    public void rejectedRegistrationIsNotSentAgain() {
        connectAvrcp();
        // With the phone's default events, registrations go out for ids 1, 2 and 5, in that order.
        assertEquals(List.of(1, 2, 5), host.avrcpCtService.getRegistrationRequests());
        // The supported events are narrowed and the position is then moved. Exactly one further
        // request for id 5 may follow, and fifteen more seconds of looper time must add none.
        phone.setSupportedEvents(SimulatedPhone.EVENT_PLAY_STATUS, SimulatedPhone.EVENT_TRACK);
        phone.setPositionMs(5000);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(List.of(1, 2, 5, 5), host.avrcpCtService.getRegistrationRequests());
    }

    @Test
    public void dropsAThirdKeyCommandBeforeAnyConfirmation() {
        AvrcpControllerProfile avrcp = connectAvrcp();
        // Three presses are sent before the looper has run to confirm any of them. The phone ends
        // on index 2, so two moved it on from 0 and the third was dropped.
        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_NEXT);
        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_NEXT);
        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_NEXT);
        idle();
        assertEquals(2, phone.getTrackIndex());
    }
}
