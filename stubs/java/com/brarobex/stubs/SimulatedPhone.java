package com.brarobex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the phone behind the Bluetooth stack: the AVRCP target and A2DP source, with the
 * tracks that the caller gives, the current track, play status and position, and the AVRCP events
 * it supports (1 play status, 2 track, 5 position unless the caller says otherwise). Its changes go
 * to the AVRCP service stand-in, which tells the head unit.
 */
public final class SimulatedPhone {
    public static final byte STOPPED = 0;
    public static final byte PLAYING = 1;
    public static final byte PAUSED = 2;

    public static final int EVENT_PLAY_STATUS = 1;
    public static final int EVENT_TRACK = 2;
    public static final int EVENT_POSITION = 5;

    /** One track: its title, artist, album and length in ms. */
    public static final class Track {
        final String title;
        final String artist;
        final String album;
        final int lengthMs;

        public Track(String title, String artist, String album, int lengthMs) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.lengthMs = lengthMs;
        }
    }

    /** Hears the phone's changes: an AVRCP event's value, and the stream starting or stopping. */
    interface Listener {
        void onEvent(int eventId);

        void onStreaming(boolean streaming);
    }

    private final BluetoothDevice mDevice;
    private final List<Track> mTracks;
    private final Set<Integer> mSupportedEvents = new HashSet<Integer>(
            Arrays.asList(EVENT_PLAY_STATUS, EVENT_TRACK, EVENT_POSITION));
    private int mTrack = 0;
    private byte mPlayStatus = STOPPED;
    private int mPositionMs = 0;
    private Listener mListener;

    public SimulatedPhone(String address, Track... tracks) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mTracks = Arrays.asList(tracks);
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setSupportedEvents(Integer... events) {
        mSupportedEvents.clear();
        mSupportedEvents.addAll(Arrays.asList(events));
    }

    Set<Integer> getSupportedEvents() {
        return mSupportedEvents;
    }

    Track getTrack() {
        return mTracks.get(mTrack);
    }

    public int getTrackIndex() {
        return mTrack;
    }

    public byte getPlayStatus() {
        return mPlayStatus;
    }

    public int getPositionMs() {
        return mPositionMs;
    }

    public boolean isStreaming() {
        return mPlayStatus == PLAYING;
    }

    /** The value that an AVRCP notification of the event carries. */
    long eventValue(int eventId) {
        switch (eventId) {
            case EVENT_PLAY_STATUS:
                return mPlayStatus;
            case EVENT_TRACK:
                return mTrack;
            default:
                return mPositionMs;
        }
    }

    public void play() {
        setPlayStatus(PLAYING);
    }

    public void pause() {
        setPlayStatus(PAUSED);
    }

    public void stop() {
        setPlayStatus(STOPPED);
    }

    public void next() {
        setTrack(Math.min(mTrack + 1, mTracks.size() - 1));
    }

    public void previous() {
        setTrack(Math.max(mTrack - 1, 0));
    }

    public void setPositionMs(int positionMs) {
        mPositionMs = positionMs;
        notifyEvent(EVENT_POSITION);
    }

    private void setTrack(int track) {
        mTrack = track;
        mPositionMs = 0;
        notifyEvent(EVENT_TRACK);
    }

    private void setPlayStatus(byte status) {
        boolean wasStreaming = isStreaming();
        mPlayStatus = status;
        notifyEvent(EVENT_PLAY_STATUS);
        if (mListener != null && wasStreaming != isStreaming()) {
            mListener.onStreaming(isStreaming());
        }
    }

    private void notifyEvent(int eventId) {
        if (mListener != null) {
            mListener.onEvent(eventId);
        }
    }
}
