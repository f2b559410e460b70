/*
 * Drives the AVRCP controller and its player utility against an installed host and phone, then
 * checks the A2DP sink's audio mode and volume and the phone's play status after each step. Timing
 * comes from the main looper: idle runs what is already due, while advance also moves the clock,
 * so delayed work scheduled after play, focus changes or a call's end gets to run. Each test gets
 * a fresh host and manager from setUp, with the player utility registered before anything
 * connects.
 */
package com.brarobex.bluetooth;

import static com.brarobex.bluetooth.BluetoothMusicTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadsetClient;
import android.bluetooth.BluetoothHeadsetClientCall;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.brarobex.stubs.BluetoothHost;
import com.brarobex.stubs.BtA2dpSinkService;
import com.brarobex.stubs.SimulatedPhone;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

/** Audio output and focus, music-service commands, a call's end, and Bluetooth off and on. */
@RunWith(RobolectricTestRunner.class)
public class AudioOutputTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SimulatedPhone phone = new SimulatedPhone("00:11:22:AA:BB:DD",
            new SimulatedPhone.Track("One", "Artist 1", "Album 1", 200000));
    private final BluetoothDevice device = phone.getDevice();
    /**
     * The shadow exposes the last focus request, and with it the listener that the player
     * registered.
     */
    private final ShadowAudioManager audio =
            shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    private BluetoothHost host;
    private BtA2dpSinkService sink;
    private LocalBluetoothProfileManager profiles;
    private AvrcpControllerProfile avrcp;

    @Before
    public void setUp() {
        // The host is installed before LocalBluetoothManager.getInstance so that the profiles bind
        // to its adapter; the idle at the end lets the profile proxies connect.
        host = BluetoothHost.install(app, phone);
        sink = host.a2dpSinkService;
        profiles = LocalBluetoothManager.getInstance(app).getProfileManager();
        avrcp = profiles.getAvrcpCtProfile();
        avrcp.regPlayerUtility();
        idle();
    }

    private static void advance(long millis) {
        // idleFor moves the looper's clock forward by millis and runs delayed tasks that fall
        // within that span, which idle alone would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Connects AVRCP and has the phone play, until the output is up. */
    private void play() {
        avrcp.connect(device);
        idle();
        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_PLAY);
        // One second of looper time lets the output change that follows the stream starting run
        // before any assertion.
        advance(1000);
    }

    private void focusChange(int focusChange) {
        // Calls the latest request's focus listener directly, as the platform would, then allows
        // three seconds of looper time for the resulting volume and output changes.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
        advance(3000);
    }

    @Test
    public void outputFollowsTheStream() {
        play();
        assertEquals(AvrcpCtPlayerUtility.A2DP_AUDIO_OUTPUT_ENABLE, sink.getAudioMode());
        // 100 is the volume the sink holds while output is enabled with full focus.
        assertEquals(100, sink.getVolume());
        // The focus request carries the player's own listener, which is the listener that
        // focusChange drives.
        assertSame(avrcp.getPlayer().mOnAFChangeListener, audio.getLastAudioFocusRequest().listener);

        avrcp.sendAvrcpCommand(device, AvrcpCtPlayerUtility.CMD_PAUSE);
        advance(1000);
        assertEquals(AvrcpCtPlayerUtility.A2DP_AUDIO_OUTPUT_DISABLE, sink.getAudioMode());
    }

    @Test
    public void focusLossesMuteDuckOrReleaseAndGainRestores() {
        play();
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss mutes to 0, disables output and pauses the phone; the gain below
        // reverses all three.
        assertEquals(0, sink.getVolume());
        assertEquals(AvrcpCtPlayerUtility.A2DP_AUDIO_OUTPUT_DISABLE, sink.getAudioMode());
        assertEquals(SimulatedPhone.PAUSED, phone.getPlayStatus());

        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AvrcpCtPlayerUtility.A2DP_AUDIO_OUTPUT_ENABLE, sink.getAudioMode());
        assertEquals(100, sink.getVolume());
        assertEquals(SimulatedPhone.PLAYING, phone.getPlayStatus());

        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 40 instead of muting it.
        assertEquals(40, sink.getVolume());

        // setAudioFocusState with GAIN restores 100 after ducking, just as a focus callback does.
        avrcp.setAudioFocusState(AudioManager.AUDIOFOCUS_GAIN);
        advance(3000);
        assertEquals(100, sink.getVolume());

        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss sets the output to NONE rather than DISABLE.
        assertEquals(AvrcpCtPlayerUtility.A2DP_AUDIO_OUTPUT_NONE, sink.getAudioMode());
    }

    @Test
    public void musicServiceCommandsPauseAndPlayWhileAvrcpIsConnected() {
        play();
        // A SERVICECMD broadcast with CMDNAME is turned into a command to the phone while AVRCP is
        // connected.
        app.sendBroadcast(new Intent(AvrcpCtPlayerUtility.SERVICECMD)
                .putExtra(AvrcpCtPlayerUtility.CMDNAME, AvrcpCtPlayerUtility.CMDPAUSE));
        idle();
        assertEquals(SimulatedPhone.PAUSED, phone.getPlayStatus());
        app.sendBroadcast(new Intent(AvrcpCtPlayerUtility.SERVICECMD)
                .putExtra(AvrcpCtPlayerUtility.CMDNAME, AvrcpCtPlayerUtility.CMDPLAY));
        idle();
        assertEquals(SimulatedPhone.PLAYING, phone.getPlayStatus());

        avrcp.disconnect(device);
        idle();
        // With AVRCP disconnected, PAUSE_ACTION no longer reaches the phone, so it keeps playing.
        app.sendBroadcast(new Intent(AvrcpCtPlayerUtility.PAUSE_ACTION));
        idle();
        assertEquals(SimulatedPhone.PLAYING, phone.getPlayStatus());
    }

    @Test
    public void bluetoothOffDropsThePlayerAndOnBringsTheProfilesBack() {
        host.setBluetoothEnabled(false);
        idle();
        assertNull(avrcp.getPlayer());
        assertFalse(avrcp.isProfileReady());
        assertFalse(profiles.getA2dpSinkProfile().isProfileReady());
        // Turning Bluetooth off unbinds both profile services, the A2DP sink and the AVRCP
        // controller.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        host.setBluetoothEnabled(true);
        idle();
        assertTrue(avrcp.isProfileReady());
        assertTrue(profiles.getA2dpSinkProfile().isProfileReady());
    }

    @Test
    public void callEndReenablesTheOutputWhileTheStreamPlays() {
        // The phone streams with AVRCP down, so the call's focus loss can't pause it.
        phone.play();
        // One second of looper time lets output come up for the stream before focus is lost.
        advance(1000);
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AvrcpCtPlayerUtility.A2DP_AUDIO_OUTPUT_DISABLE, sink.getAudioMode());

        // The call arrives already in the TERMINATED state, which is the case the handler treats
        // as the end of the call.
        BluetoothHeadsetClientCall call = new BluetoothHeadsetClientCall(device, 1,
                BluetoothHeadsetClientCall.CALL_STATE_TERMINATED, "5550100", false, false, false);
        app.sendBroadcast(new Intent("android.bluetooth.headsetclient.profile.action.AG_CALL_CHANGED")
                .putExtra(BluetoothHeadsetClient.EXTRA_CALL, call));
        // The ended call re-enables output because the stream is still playing, even though focus
        // was lost earlier.
        advance(1000);
        assertEquals(AvrcpCtPlayerUtility.A2DP_AUDIO_OUTPUT_ENABLE, sink.getAudioMode());
    }
}
