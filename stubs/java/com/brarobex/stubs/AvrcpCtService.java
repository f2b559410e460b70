package com.brarobex.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.brarobex.bluetooth.AvrcpControllerProfile;
import com.brarobex.bluetooth.AvrcpCtPlayerUtility;
import com.brarobex.bluetooth.IBluetoothAvrcpCt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the head unit's IBluetoothAvrcpCt system service: it carries each request to the
 * simulated phone and answers with the broadcasts that AvrcpControllerProfile reads.
 */
public final class AvrcpCtService extends IBluetoothAvrcpCt.Stub implements SimulatedPhone.Listener {
    static final String ACTION_A2DP_SINK_PLAYING_STATE_CHANGED =
            "android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED";

    private static final byte RSP_REJECT = 0x0A;
    private static final byte RSP_CHANGED = 0x0D;
    private static final byte RSP_INTERIM = 0x0F;

    private static final int KEY_PLAY = 0x44;
    private static final int KEY_STOP = 0x45;
    private static final int KEY_PAUSE = 0x46;
    private static final int KEY_FORWARD = 0x4B;
    private static final int KEY_BACKWARD = 0x4C;

    private final Context mContext;
    private final SimulatedPhone mPhone;
    private final ShadowBluetoothAvrcpController mController;
    private final Set<Integer> mRegistered = new HashSet<Integer>();
    private final List<Integer> mRegistrationRequests = new ArrayList<Integer>();

    AvrcpCtService(Context context, SimulatedPhone phone, ShadowBluetoothAvrcpController controller) {
        mContext = context;
        mPhone = phone;
        mController = controller;
        phone.setListener(this);
    }

    /** The event ids of every registration the head unit sent, in order. */
    public List<Integer> getRegistrationRequests() {
        return mRegistrationRequests;
    }

    private Intent answer(String action) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, mPhone.getDevice());
    }

    private static String extra(String name, int index) {
        return String.format("%s_%x", name, index);
    }

    @Override
    public void connect() {
        mController.setConnectionState(mPhone.getDevice(), BluetoothProfile.STATE_CONNECTED);
        mContext.sendBroadcast(answer(AvrcpControllerProfile.ACTION_REMOTE_RC_FEATURES)
                .putExtra(AvrcpControllerProfile.FEATURES_VALUE, AvrcpCtPlayerUtility.AVRC_FEAT_METADATA));
    }

    @Override
    public void disconnect() {
        mRegistered.clear();
        mController.setConnectionState(mPhone.getDevice(), BluetoothProfile.STATE_DISCONNECTED);
    }

    @Override
    public void getCapabilities(BluetoothDevice device, int capabilityId) {
        Intent intent = answer(AvrcpControllerProfile.ACTION_GET_CAPABILITY_CNF);
        int count = 0;
        for (int event : mPhone.getSupportedEvents()) {
            intent.putExtra(extra(AvrcpControllerProfile.EVENTS_SUPPORTED, count++), (byte) event);
        }
        mContext.sendBroadcast(intent.putExtra(AvrcpControllerProfile.COUNT, count));
    }

    @Override
    public void getElementAttributes(long identifier, byte numAttr, int[] attributes) {
        SimulatedPhone.Track track = mPhone.getTrack();
        Intent intent = answer(AvrcpControllerProfile.ACTION_GET_ELEMENT_ATTRIBUTES)
                .putExtra(AvrcpControllerProfile.COUNT, numAttr);
        // Attribute ids 1, 2 and 3: title, artist and album; the phone has no others.
        String[] values = {null, track.title, track.artist, track.album};
        for (int i = 0; i < numAttr; i++) {
            int id = attributes[i];
            intent.putExtra(extra(AvrcpControllerProfile.ATTRIBUTE_ID, i), id);
            intent.putExtra(extra(AvrcpControllerProfile.VALUE, i), id > 0 && id < values.length ? values[id] : null);
        }
        mContext.sendBroadcast(intent);
    }

    @Override
    public void getPlayStatus() {
        mContext.sendBroadcast(answer(AvrcpControllerProfile.ACTION_GET_PLAYER_STATUS)
                .putExtra(AvrcpControllerProfile.PLAY_STATUS, mPhone.getPlayStatus())
                .putExtra(AvrcpControllerProfile.SONG_LENGTH, mPhone.getTrack().lengthMs)
                .putExtra(AvrcpControllerProfile.SONG_POSITION, mPhone.getPositionMs()));
    }

    @Override
    public void regNotifications(int eventId, int param) {
        mRegistrationRequests.add(eventId);
        if (!mPhone.getSupportedEvents().contains(eventId)) {
            notifyEvent(eventId, RSP_REJECT);
            return;
        }
        mRegistered.add(eventId);
        notifyEvent(eventId, RSP_INTERIM);
    }

    @Override
    public void sendPassThroughCmd(BluetoothDevice device, int keyCode, int keyState) {
        mContext.sendBroadcast(answer(AvrcpControllerProfile.ACTION_PASSTHROUGH_COMMAND_CNF)
                .putExtra(AvrcpControllerProfile.KEY_VALUE, keyCode)
                .putExtra(AvrcpControllerProfile.KEY_STATE, keyState));
        if (keyState != AvrcpCtPlayerUtility.KEY_RELEASE) {
            return;
        }
        switch (keyCode) {
            case KEY_PLAY:
                mPhone.play();
                break;
            case KEY_PAUSE:
                mPhone.pause();
                break;
            case KEY_STOP:
                mPhone.stop();
                break;
            case KEY_FORWARD:
                mPhone.next();
                break;
            case KEY_BACKWARD:
                mPhone.previous();
                break;
            default:
                break;
        }
    }

    /** A registered event's value changed: one CHANGED answer uses the registration up. */
    @Override
    public void onEvent(int eventId) {
        if (mRegistered.remove(eventId)) {
            notifyEvent(eventId, RSP_CHANGED);
        }
    }

    @Override
    public void onStreaming(boolean streaming) {
        mContext.sendBroadcast(answer(ACTION_A2DP_SINK_PLAYING_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE,
                        streaming ? BluetoothA2dp.STATE_PLAYING : BluetoothA2dp.STATE_NOT_PLAYING)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                        streaming ? BluetoothA2dp.STATE_NOT_PLAYING : BluetoothA2dp.STATE_PLAYING));
    }

    private void notifyEvent(int eventId, byte ctype) {
        mContext.sendBroadcast(answer(AvrcpControllerProfile.ACTION_EVENT_NOTIFICATION_CHANGED)
                .putExtra(AvrcpControllerProfile.EVENT_ID, (byte) eventId)
                .putExtra(AvrcpControllerProfile.CTYPE, ctype)
                .putExtra(AvrcpControllerProfile.PARAM, mPhone.eventValue(eventId)));
    }
}
