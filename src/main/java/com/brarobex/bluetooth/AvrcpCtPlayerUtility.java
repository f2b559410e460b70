/*
 * Tracks the play status and track data of a remote AVRCP target for an A2DP sink, and steers
 * local audio output from it. Outside code calls the handle* methods with connection, stream,
 * call, feature and confirmation intents. Requests to the target go into a priority queue and
 * leave one per deQueue call; each confirmation handler ends by calling deQueue, so the next
 * request goes out only after a reply. mPlayerHandler runs the delayed work: play status polling,
 * confirmation timeouts, stream checks, volume ramps and the pause or resume done on audio focus
 * changes. Registered MetadataCallbacks receive the cached status and metadata.
 */
package com.brarobex.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadsetClient;
import android.bluetooth.BluetoothHeadsetClientCall;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/*
 * AvrcpCtPlayerUtility sends Avrcp control commands and handles their responses,
 * such as get play status, get meta data.
 *
 * @hide
*/
public class AvrcpCtPlayerUtility {
    private static final String TAG = "AvrcpCtPlayerUtility";
    private static boolean DEBUG = true;

    /**
     * Bit flags tested against the FEATURES_VALUE extra; handleGetRemoteFeatures acts only on the
     * METADATA bit.
     */
    public static final int AVRC_FEAT_NONE = 0x0000;
    public static final int AVRC_FEAT_METADATA = 0x0001; /* get metadata(album,artist,title etc) */
    public static final int AVRC_FEAT_ABSOLUTE_VOLUME = 0x0002;
    public static final int AVRC_FEAT_BROWSE = 0x0004;

    private static final int MEDIA_ATTR_TITLE = 1; //0x01
    private static final int MEDIA_ATTR_ARTIST = 2; //0x02
    private static final int MEDIA_ATTR_ALBUM = 3; //0x03
    private static final int MEDIA_ATTR_NUM_OF_ALBUM = 4; //0x04
    private static final int MEDIA_ATTR_TOTAL_NUM = 5; //0x05
    private static final int MEDIA_ATTR_GENRE = 6; //0x06
    private static final int MEDIA_ATTR_PLAYING_TIME_MS = 7; //0x07 //Play Time in Miliseconds
    private static final int MEDIA_ATTR_RESERVED = -1; //0xFFFFFFFF

    private static final byte AVRCP_ERRCODE_RESERVED = 0x06;
    /**
     * Event ids also serve as bit positions in mRemoteNotifyEvent; playback status changed (1)
     * sets the value 2 and track changed (2) sets 4. EVENT_RESERVED is the fallback for a missing
     * event extra.
     */
    private static final byte EVENT_PLAYBACK_STATUS_CHANGED = 0x01;
    private static final byte EVENT_TRACK_CHANGED = 0x02;
    private static final byte EVENT_TRACK_REACHED_END = 0x03;
    private static final byte EVENT_TRACK_REACHED_START = 0x04;
    private static final byte EVENT_PLAYBACK_POS_CHANGED = 0x05;
    private static final byte EVENT_BATT_STATUS_CHANGED = 0x06;
    private static final byte EVENT_SYSTEM_STATUS_CHANGED = 0x07;
    private static final byte EVENT_PLAYER_APPLICATION_SETTING_CHANGED = 0x08;
    private static final byte EVENT_NOW_PLAYING_CONTENT_CHANGED = 0x09;
    private static final byte EVENT_AVAILABLE_PLAYERS_CHANGED = 0x0a;
    private static final byte EVENT_ADDRESSED_PLAYERS_CHANGED = 0x0b;
    private static final byte EVENT_UIDS_CHANGED = 0x0c;
    private static final byte EVENT_VOLUME_CHANGED = 0x0d;
    private static final byte EVENT_RESERVED = 0x0f; //(0x0e-0xFF)

    /**
     * A smaller number leaves the queue first. inQueue assigns only 6 (queries and registrations),
     * 8 (capabilities) and 9 (key commands), so queued queries go out before any key command
     * waiting at the same time.
     */
    private static final int CMD_PRIORITY_1 = 1;   //highest priority
    private static final int CMD_PRIORITY_2 = 2;
    private static final int CMD_PRIORITY_3 = 3;
    private static final int CMD_PRIORITY_4 = 4;
    private static final int CMD_PRIORITY_5 = 5;
    private static final int CMD_PRIORITY_6 = 6;
    private static final int CMD_PRIORITY_7 = 7;
    private static final int CMD_PRIORITY_8 = 8;
    private static final int CMD_PRIORITY_9 = 9;   //lowest priority

    /**
     * These codes go into a request's mcmd_index and pick the branch in inQueue and sendRequest;
     * inQueue only logs CMD_RESERVED or an unknown code.
     */
    public static final int CMD_RESERVED = 0x00;
    public static final int CMD_PLAY = 0x01;
    public static final int CMD_PAUSE = 0x02;
    public static final int CMD_PREV = 0x03;
    public static final int CMD_NEXT = 0x04;
    public static final int CMD_STOP = 0x05;
    public static final int CMD_GET_CAPABILITIES = 0x06;
    public static final int CMD_GET_ELEMENATTRIBUTES = 0x07;
    public static final int CMD_GET_PLAYERSTATUS = 0x08;
    public static final int CMD_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED = 0x09;
    public static final int CMD_REG_NOTIFICATION_TRACK_CHANGED = 0x0a;
    public static final int CMD_REG_NOTIFICATION_PLAYBACK_POS_CHANGED = 0x0b;

    /**
     * handleMusicCommand matches the command extra against CMDPAUSE, CMDPLAY and CMDSTOP, and the
     * action against PAUSE_ACTION; no other name here is matched there.
     */
    public static final String SERVICECMD = "com.android.music.musicservicecommand";
    public static final String CMDNAME = "command";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDSTOP = "stop";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPLAY = "play";
    public static final String CMDPREVIOUS = "previous";
    public static final String CMDNEXT = "next";
    public static final String CMDSCANEND = "endscan";

    public static final String PAUSE_ACTION = "com.android.music.musicservicecommand.pause";
    public static final String PREVIOUS_ACTION = "com.android.music.musicservicecommand.previous";
    public static final String NEXT_ACTION = "com.android.music.musicservicecommand.next";

    /**
     * Key codes for sendPassThroughCmd; each pass-through command sends one KEY_PRESS and then one
     * KEY_RELEASE of the same key.
     */
    public static final int KEY_VOLUME_UP = 0x41;
    public static final int KEY_VOLUME_DOWN = 0x42;
    public static final int KEY_PLAY = 0x44;
    public static final int KEY_STOP = 0x45;
    public static final int KEY_PAUSE = 0x46;
    public static final int KEY_FORWARD = 0x4B;
    public static final int KEY_BACKWARD = 0x4C;

    public static final int KEY_PRESS = 0;
    public static final int KEY_RELEASE = 1;

    /**
     * Response types found in the CTYPE extra of a notification confirmation; only CHANGED and
     * REJECT lead to action, and any other type only cancels that event's timeout.
     */
    private static final byte RSP_REJECT = 0x0A; /* rejected */
    private static final byte RSP_IMPL_STBL = 0x0C;   /* implemented/stable */
    private static final byte RSP_CHANGED = 0x0D;     /* changed */
    private static final byte RSP_INTERIM = 0x0F; /* interim */

    /**
     * Values held in mPlaybackStatus; they are compared directly with the raw PLAY_STATUS byte and
     * with the low byte of a notification parameter.
     */
    public static final byte STOPPED = 0x00;
    public static final byte PLAYING = 0x01;
    public static final byte PAUSED  = 0x02;

    /**
     * Output modes sent to setAudioParam. mAudioMode only ever holds NONE, DISABLE or ENABLE;
     * VOLUME only forwards a level and is never stored, so repeated volume calls are never
     * skipped.
     */
    public static final int A2DP_AUDIO_OUTPUT_NONE  = 0;
    public static final int A2DP_AUDIO_OUTPUT_DISABLE  = 1;
    public static final int A2DP_AUDIO_OUTPUT_ENABLE  = 2;
    public static final int A2DP_AUDIO_OUTPUT_VOLUME  = 3;

    /*pending command counters*/
    private int mpassthroughCmdCount = 0;
    private int mgetElementAttributesCount = 0;
    /**
     * Greater than zero while a get play status request is outstanding; inQueue then refuses to
     * queue another. The confirmation decrements it and the MSG_WAIT_GETSTATE_CNF_TIMEOUT handler
     * forces it back to 0.
     */
    private int mgetPlayerStatusCount = 0;
    private int mregNotificationCount = 0;

    /**
     * Sequence number given to each new request as its tie-breaking priority, then incremented;
     * sendCommand compares it before and after inQueue to learn whether a request was added.
     */
    private int mCmdIndex = 1;
    /**
     * Bit mask of the event ids reported by the target's capability response; 0 until one arrives
     * and after reset.
     */
    private int mRemoteNotifyEvent = 0;
    private boolean mneedGetElementAttributesInPlaying = true;

    /**
     * Set when the target lacks or rejects a feature, and cleared only by reset. They stop the
     * timeout handlers from registering again and decide in updatePlaybackStatus whether play
     * status is polled.
     */
    private boolean mIsTgNotSupport_getElemAtt = false;
    private boolean mIsTgNotSupport_getPlayState = false;
    private boolean mIsTgNotSupport_regPlaybackState = false;
    private boolean mIsTgNotSupport_regTrackChanged = false;
    private boolean mIsTgNotSupport_regPosChanged = false;

    /**
     * Cached track data passed to callbacks as is; a response that omits a field leaves its
     * earlier value in place.
     */
    private String mMediaTitle = null;
    private String mMediaArtist = null;
    private String mMediaAlbum = null;
    private int mMediaTotalTime = 0;
    private int mMediaPlayingTime = 0;
    private byte mPlaybackStatus = STOPPED;

    /**
     * Last BluetoothA2dp stream state from handleA2dpPlayStateChanged, 0 after reset; many
     * branches below need it to equal STATE_PLAYING before they act.
     */
    private int mA2dpSinkPlayState = 0;
    /**
     * Last BluetoothProfile connection state; commands are sent only while it is STATE_CONNECTED.
     */
    private int mAvrcpCtState = 0;

    /*handler attributes*/
    private final int MSG_GET_PLYAER_STATE = 0;     //periodic play status query
    /**
     * Enables output if the stream is playing, otherwise disables it.
     */
    private final int MSG_CHECK_STREAM_STATE = 1;
    private final int MSG_CHECK_AUDIO_STATE = 2;

    /**
     * Fade and mute messages move the handler's mCurrentVolume in steps of 20, with 10 ms between
     * steps.
     */
    private final int MSG_FADEDOWN = 11;
    private final int MSG_FADEUP = 12;
    private final int MSG_MUTEIN = 13;      /*for AudioFocus*/
    private final int MSG_MUTEOUT = 14;

    /**
     * The send messages act only if the status still differs from the goal; each delay check
     * re-sends once after CHECK_DELAY.
     */
    private final int MSG_SEND_CMD_PLAY = 15;
    private final int MSG_SEND_CMD_PAUSE = 16;
    private final int MSG_PLAY_DELAY_CHECK = 17;
    private final int MSG_PAUSE_DELAY_CHECK = 18;

    /**
     * These start at 0x14 (20), above the values 0 to 18 used by the other messages, so every what
     * value on mPlayerHandler stays distinct.
     */
    private final int MSG_WAIT_GETSTATE_CNF_TIMEOUT = 0x14;       //over time for play status cnf
    private final int MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT = 0x15;  //over time for play state change nofity cnf
    private final int MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT = 0x16; //over time for track change nofity cnf
    private final int MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT = 0x17; //over time for position change for nofity cnf

    /**
     * CHECK_DELAY is the wait before re-checking a play or pause sent on a focus change;
     * WAIT_CNF_TIMEOUT bounds both a missing play status reply and a missing notification reply.
     */
    private final int CHECK_DELAY = 2000;      /*ms*/
    private final int WAIT_CNF_TIMEOUT = 6000;          /*ms*/

    /*player attributes*/
    private int mLatestCmdIndex = 0;

    /*audio manager attributes*/
    private boolean mIsForeground = false;
    /**
     * Last mode applied by setA2dpAudioMode; equal requests return early and close only releases
     * focus when this is not NONE.
     */
    private int mAudioMode = A2DP_AUDIO_OUTPUT_NONE;
    /**
     * Last focus value from the listener or setAudioFoucsState. It is set to AUDIOFOCUS_GAIN when
     * output is enabled and to -1 when released; at or above AUDIOFOCUS_GAIN, enabling needs no
     * further check.
     */
    private int mAudioFocus = -1;     /*external state*/

    /*obj attributes*/
    private Context mContext;
    private final AudioManager mAudioManager;
    private final A2dpSinkProfile mA2dpSinkProfile;
    private final AvrcpControllerProfile mAvrcpCtProfile;
    /**
     * Pending requests ordered by OrderByPriority; they leave only through deQueue, one per call.
     */
    private PriorityQueue<avrcpct_player_request> mRequestQueue = null;

    /**
     * Guarded by its own monitor in register, unregister and both dispatch methods.
     */
    private final List<AvrcpControllerProfile.MetadataCallback> mCallbacks =
                new ArrayList<AvrcpControllerProfile.MetadataCallback>();

    /**
     * Orders first by mpriority, then by mpriority2, the mCmdIndex sequence number, so requests of
     * equal priority leave in the order they were queued: (6,12), then (6,13), then (9,11).
     */
    private static Comparator<avrcpct_player_request> OrderByPriority =
        new Comparator<avrcpct_player_request>()
    {
        public int compare(avrcpct_player_request o1, avrcpct_player_request o2) {
            //数字越小，优先级越高
            if (o1.mpriority > o2.mpriority)
                return 1;
            else if (o1.mpriority < o2.mpriority)
                return -1;
            if (o1.mpriority2 > o2.mpriority2)
                return 1;
            else if (o1.mpriority2 < o2.mpriority2)
                return -1;
            return 0;
        }
    };

    /**
     * Called on AVRCP disconnect. It cancels the four confirmation timeouts, clears track data,
     * counters and capability flags, and empties the queue. Audio mode, focus, foreground state,
     * callbacks, polling and fade messages are left as they are.
     */
    void reset() {
        if(mPlayerHandler.hasMessages(MSG_WAIT_GETSTATE_CNF_TIMEOUT)) {
            mPlayerHandler.removeMessages(MSG_WAIT_GETSTATE_CNF_TIMEOUT);
        }

        if(mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT)) {
            mPlayerHandler.removeMessages(MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT);
        }

        if(mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT)) {
            mPlayerHandler.removeMessages(MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT);
        }

        if(mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT)) {
            mPlayerHandler.removeMessages(MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT);
        }

        // Clearing track data does not notify callbacks; they keep the old values until the next
        // dispatch.
        mMediaTitle = null;
        mMediaArtist = null;
        mMediaAlbum = null;
        mMediaTotalTime = 0;
        mMediaPlayingTime = 0;
        mPlaybackStatus = STOPPED;
        mpassthroughCmdCount = 0;
        mgetElementAttributesCount = 0;
        mgetPlayerStatusCount = 0;
        mregNotificationCount = 0;
        mCmdIndex = 1;
        mRemoteNotifyEvent = 0;
        mneedGetElementAttributesInPlaying = true;
        mIsTgNotSupport_getElemAtt = false;
        mIsTgNotSupport_getPlayState = false;
        mIsTgNotSupport_regPlaybackState = false;
        mIsTgNotSupport_regTrackChanged = false;
        mIsTgNotSupport_regPosChanged = false;
        mLatestCmdIndex = 0;
        mA2dpSinkPlayState = 0;

        // Emptying the queue drops requests meant for the disconnected target, so no later deQueue
        // sends them.
        if(mRequestQueue != null) {
            mRequestQueue.clear();
        }
    }

    /**
     * mPlayerHandler is built with the no-argument Handler constructor during field setup, so
     * construction must happen on a thread that has a Looper; its messages run on that thread.
     * Both profiles are fetched once here and kept for the object's life.
     */
    public AvrcpCtPlayerUtility(Context context) {
        mContext = context;

        mA2dpSinkProfile = LocalBluetoothManager.getInstance(context).getProfileManager().getA2dpSinkProfile();
        mAvrcpCtProfile = LocalBluetoothManager.getInstance(context).getProfileManager().getAvrcpCtProfile();

        // Initial capacity 1; the queue grows as requests are offered.
        mRequestQueue = new PriorityQueue<avrcpct_player_request>(1, OrderByPriority);
        if (mRequestQueue == null) {
            if(DEBUG) Log.d(TAG, "new mRequestQueue fail");
        } else {
            mRequestQueue.clear();
        }

        // Used for focus requests and for reading the active playback configurations.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    /*
     * handler for ACTION_CONNECTION_STATE_CHANGED
     */
    void handleAvrcpStateChanged(BluetoothDevice device, int state){
        // The state is stored before reset runs, and reset leaves mAvrcpCtState alone, so command
        // paths see the disconnected state at once.
        mAvrcpCtState = state;
        switch(state) {
            case BluetoothProfile.STATE_DISCONNECTED:      /*0*/
                reset();
                break;
            default:
                break;
        }
    }

    void handleA2dpStateChanged(BluetoothDevice device, int state) {
        switch(state) {
            case BluetoothProfile.STATE_DISCONNECTED:
            case BluetoothProfile.STATE_DISCONNECTING:
                //reset play status and audio mode
                updatePlaybackStatus(STOPPED);
                // Releases output and abandons focus, passing 1 through to setAudioParam; nothing
                // happens if the mode is already NONE.
                setA2dpAudioMode(A2DP_AUDIO_OUTPUT_NONE, 1);
                break;
            default:
                break;
        }
    }

    /*
     * handler for ACTION_AUDIO_STATE_CHANGED
     */
    void handleA2dpPlayStateChanged(Intent intent) {
        // A missing extra counts as STATE_NOT_PLAYING.
        int prevState = intent.getIntExtra(BluetoothA2dpSink.EXTRA_PREVIOUS_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
        int newState = intent.getIntExtra(BluetoothA2dpSink.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
        BluetoothDevice remoteDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // Stored before updatePlaybackStatus runs, because that method and the handler messages
        // branch on the stream state.
        mA2dpSinkPlayState = newState;

        switch (newState){
            case BluetoothA2dp.STATE_PLAYING:
                // The stream check runs 600 ms later and enables output only if the stream still
                // plays then.
                mPlayerHandler.sendEmptyMessageDelayed(MSG_CHECK_STREAM_STATE, 600);

                updatePlaybackStatus(PLAYING);
                break;

            case BluetoothA2dp.STATE_NOT_PLAYING:
                // The immediate check disables output and drops any pending stream checks.
                mPlayerHandler.sendEmptyMessage(MSG_CHECK_STREAM_STATE);
                updatePlaybackStatus(STOPPED);
                break;
        }

        // Callbacks are told for every new state, including states the switch ignores.
        dispatchPlayStatusChanged();
    }

    void handleHfCallStateChanged(Intent intent) {
        BluetoothHeadsetClientCall callStatus = intent.getParcelableExtra(BluetoothHeadsetClient.EXTRA_CALL);
        int newState = callStatus.getState();
        switch (newState) {
            case BluetoothHeadsetClientCall.CALL_STATE_TERMINATED:
                // Only a terminated call with the stream still playing schedules a stream check,
                // which re-applies ENABLE if the stream plays 600 ms later.
                if(BluetoothA2dp.STATE_PLAYING == mA2dpSinkPlayState) {
                    mPlayerHandler.sendEmptyMessageDelayed(MSG_CHECK_STREAM_STATE, 600);
                }
                break;
        }
    }

    /*
     * handler for com.android.music.musicservicecommand.{previous, play, pause, togglepause, next}
     */
    void handleMusicCommand(Intent intent){
        // The command extra and the action are both read; a pause is accepted through either one.
        String action = intent.getAction();
        String cmd = intent.getStringExtra(CMDNAME);

        //must be connected for music command
        if(BluetoothProfile.STATE_CONNECTED != mAvrcpCtState) {
            return;
        }

        // Commands always go to the first connected device in the list.
        List<BluetoothDevice> devices = mAvrcpCtProfile.getConnectedDevices();
        if ((devices == null) || (devices.size() == 0)) {
            return;
        }

        // Pause is sent only while PLAYING and play only while not PLAYING; stop is sent
        // unconditionally, and any other command or action is ignored here.
        if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
            if(PLAYING == mPlaybackStatus) {
                sendCommand(devices.get(0), CMD_PAUSE);
            }
        } else if (CMDPLAY.equals(cmd)) {
            if(PLAYING != mPlaybackStatus) {
                sendCommand(devices.get(0), CMD_PLAY);
            }
        } else if (CMDSTOP.equals(cmd)) {
            sendCommand(devices.get(0), CMD_STOP);
        }
    }

    /*
     * handler for ACTION_GET_REMOTE_FEATURES
     */
    void handleGetRemoteFeatures(Intent intent) {
        // The capability query is queued and sent through sendCommand; browse and absolute volume
        // bits have no effect.
        BluetoothDevice remoteDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int avrc_features = intent.getIntExtra("com.brarobex.bluetooth.avrcpct.profile.extra.FEATURES_VALUE", AVRC_FEAT_NONE);

        if ((avrc_features & AVRC_FEAT_METADATA) != 0) {
            sendCommand(remoteDev, CMD_GET_CAPABILITIES);
        }
    }

    /*
     * handler for ACTION_GET_CAPABILITY_CNF
     */
    void handleGetCapabilityCnf(Intent intent) {
        // Builds a bit mask from the reported event ids; events 1, 2 and 5 give 2 + 4 + 32 = 38.
        int notify_event = 0;
        int count = intent.getIntExtra("com.brarobex.bluetooth.avrcpct.profile.extra.COUNT", 0);

        for(int i = 0; i < count; i++) {
            String extra_event = null;
            byte event_id = 0;

            // The index is formatted in hex, so entry 10 is read from the key ending in EVENTS_a.
            extra_event = String.format("com.brarobex.bluetooth.avrcpct.profile.extra.EVENTS_%x", i);

            // A missing entry falls back to EVENT_RESERVED and sets bit 15.
            event_id = intent.getByteExtra(extra_event, EVENT_RESERVED);

            //collect the supported events as a bit mask
            notify_event |= (1 << event_id);
        }

        this.mRemoteNotifyEvent = notify_event;
        if(this.mRemoteNotifyEvent > 0) {
            if (DEBUG) Log.d(TAG, "handleGetCapabilityCnf = " + (Integer.toString(this.mRemoteNotifyEvent)));

            if (0 == (this.mRemoteNotifyEvent & (1 << EVENT_PLAYBACK_STATUS_CHANGED))) {
                this.mIsTgNotSupport_regPlaybackState = true;
            } else {
                // Requests queued here share priority 6, so they go out in this order: the three
                // registrations, element attributes, then play status.
                this.inQueue(this.mRequestQueue, CMD_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED, null);
            }

            if (0 == (this.mRemoteNotifyEvent & (1 << EVENT_TRACK_CHANGED))) {
                this.mIsTgNotSupport_regTrackChanged = true;
            } else {
                this.inQueue(this.mRequestQueue, CMD_REG_NOTIFICATION_TRACK_CHANGED, null);
            }

            if (0 == (this.mRemoteNotifyEvent & (1 << EVENT_PLAYBACK_POS_CHANGED))) {
                this.mIsTgNotSupport_regPosChanged = true;
            } else {
                this.inQueue(this.mRequestQueue, CMD_REG_NOTIFICATION_PLAYBACK_POS_CHANGED, null);
            }

            this.inQueue(this.mRequestQueue, CMD_GET_ELEMENATTRIBUTES, null);
            this.inQueue(this.mRequestQueue, CMD_GET_PLAYERSTATUS, null);
        } else { /*peer unsupport event notify*/
            if(DEBUG) Log.d(TAG, "handleGetCapabilityCnf:peer not support event notify");

            // A count of 0 lands here too. Every feature is marked unsupported, which also turns
            // off play status polling.
            this.mRemoteNotifyEvent = 0;
            this.mIsTgNotSupport_getElemAtt = true;
            this.mIsTgNotSupport_getPlayState = true;

            this.mIsTgNotSupport_regPlaybackState = true;
            this.mIsTgNotSupport_regTrackChanged = true;
            this.mIsTgNotSupport_regPosChanged = true;
        }

        // Sends only the first queued request; each later confirmation sends the next.
        this.deQueue(this.mRequestQueue);
    }

    /*
     * handler for ACTION_GET_ELEMENT_ATTRIBUTES_CNF
     */
    void handleGetElementAttributesCnf(Intent intent){
        // The count is read as a byte and the loop runs that many times; a missing count gives 0
        // and just dispatches the cached data.
        byte count = intent.getByteExtra("com.brarobex.bluetooth.avrcpct.profile.extra.COUNT", (byte) 0);

        for(byte i = 0; i < count; i++) {
            int attr_id = 0;
            String attr_value = null;
            String extra_attr_id = null, extra_value = null;

            // Hex suffixes again, so attribute 10 uses ATTRIBUTE_ID_a and VALUE_a.
            extra_attr_id = String.format("com.brarobex.bluetooth.avrcpct.profile.extra.ATTRIBUTE_ID_%x", i);
            extra_value = String.format("com.brarobex.bluetooth.avrcpct.profile.extra.VALUE_%x", i);

            // A missing id gives -1, which the default branch only logs.
            attr_id = intent.getIntExtra(extra_attr_id, -1);
            attr_value = intent.getStringExtra(extra_value);
            switch (attr_id) {
                case MEDIA_ATTR_TITLE:
                    mMediaTitle = attr_value;
                    break;
                case MEDIA_ATTR_ARTIST:
                    mMediaArtist = attr_value;
                    break;
                case MEDIA_ATTR_ALBUM:
                    mMediaAlbum = attr_value;
                    break;
                default:
                    if(DEBUG) Log.d(TAG, "Avrcp getElementAttributes useless attributes");
                    break;
            }
        }

        // Callbacks get one update after all attributes are applied, then the next queued request
        // goes out.
        dispatchMetadataChanged();

        deQueue(mRequestQueue);
    }

    /*
     * handler for ACTION_GET_PLAY_STATE_CNF
     */
    void handleGePlayerStatusCnf(Intent intent){
        int trackTime = 0;
        int playTime = 0;
        byte play_status = -1;

        // Missing extras give -1; that value is stored and dispatched like any other.
        trackTime = intent.getIntExtra("com.brarobex.bluetooth.avrcpct.profile.extra.SONG_LENGTH", -1);
        playTime = intent.getIntExtra("com.brarobex.bluetooth.avrcpct.profile.extra.SONG_POSITION", -1);
        play_status = intent.getByteExtra("com.brarobex.bluetooth.avrcpct.profile.extra.PLAY_STATUS", (byte) -1);

        if(DEBUG) Log.d(TAG, "play_status:"+play_status + ",trackTime:" + trackTime + ",playTime:"+playTime);

        /*update playback status first*/
        if(play_status != mPlaybackStatus) {
            // The new status is applied first so any polling it starts or stops is settled before
            // the times are dispatched.
            updatePlaybackStatus(play_status);
        }

        // The position is overwritten on every reply.
        mMediaPlayingTime = playTime;

        // A changed track length stands in for a track change. Metadata is re-queried only when
        // track change notifications are unavailable; the request goes out through the deQueue
        // below, in priority order.
        if(trackTime != mMediaTotalTime) {
            mMediaTotalTime = trackTime;

            /*target does not notify track changes, so refresh metadata here*/
            if(this.mIsTgNotSupport_regTrackChanged) {
                inQueue(mRequestQueue, CMD_GET_ELEMENATTRIBUTES, null);
            }
        }

        dispatchPlayStatusChanged();

        // Decrementing and cancelling the timeout lets the next poll queue a fresh request.
        this.mgetPlayerStatusCount--;
        if (mPlayerHandler.hasMessages(MSG_WAIT_GETSTATE_CNF_TIMEOUT)) {
            mPlayerHandler.removeMessages(MSG_WAIT_GETSTATE_CNF_TIMEOUT);
        }

        deQueue(mRequestQueue);
    }

    /*
     * handler for ACTION_REG_NOTIFICATION_CHANGED_CNF
     */
    void handleRegNotificationChangedCnf(Intent intent){
        // Missing event or type extras give -1, which matches no case and only leads to deQueue; a
        // missing parameter gives 0.
        byte event_id = intent.getByteExtra("com.brarobex.bluetooth.avrcpct.profile.extra.EVENTID", (byte) -1);
        byte ctype = intent.getByteExtra("com.brarobex.bluetooth.avrcpct.profile.extra.CTYPE", (byte) -1);
        long param = intent.getLongExtra("com.brarobex.bluetooth.avrcpct.profile.extra.PARAM", 0);

        if(DEBUG) Log.d(TAG, "event_id:" + event_id + ",ctype:" + ctype + ",param:" + param);

        switch (event_id) {
            case EVENT_PLAYBACK_STATUS_CHANGED:
                //reset it if recv any status first
                if(mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT)) {
                    mPlayerHandler.removeMessages(MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT);
                }

                // Any other type, such as an interim reply, only cancels the timeout above.
                if (RSP_CHANGED == ctype) {
                    // The low byte of the parameter is the new play status, compared with STOPPED,
                    // PLAYING and PAUSED.
                    byte play_status = (byte)param;
                    if (PLAYING == play_status) {
                        //when status is changed to playing, we need to get its metadata
                        inQueue(mRequestQueue, CMD_GET_ELEMENATTRIBUTES, null);
                    }

                    updatePlaybackStatus(play_status);
                    dispatchPlayStatusChanged();

                    //notification registration is sent after every event.
                    inQueue(mRequestQueue, CMD_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED, null);

                    //restart the confirmation timeout
                    if(!mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT)) {
                        mPlayerHandler.sendEmptyMessageDelayed(MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT,
                                WAIT_CNF_TIMEOUT);
                    }
                } else if (RSP_REJECT == ctype) {
                    // A rejected registration is not retried by the timeout handler.
                    this.mIsTgNotSupport_regPlaybackState = true;
                }
                break;

            case EVENT_TRACK_CHANGED:
                //reset it if recv any status first
                if(mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT)) {
                    mPlayerHandler.removeMessages(MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT);
                }

                if (RSP_CHANGED == ctype) {
                    // A new track triggers a metadata query. Play status is also queried unless
                    // position notifications have been marked unsupported.
                    inQueue(mRequestQueue, CMD_GET_ELEMENATTRIBUTES, null);

                    if(!this.mIsTgNotSupport_regPosChanged) {
                        inQueue(mRequestQueue, CMD_GET_PLAYERSTATUS, null);
                    }
                    //notification registration is sent after every event.
                    inQueue(mRequestQueue, CMD_REG_NOTIFICATION_TRACK_CHANGED, null);

                    if (!mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT)) {
                        mPlayerHandler.sendEmptyMessageDelayed(MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT,
                                WAIT_CNF_TIMEOUT);
                    }
                } else if (RSP_REJECT == ctype) {
                    this.mIsTgNotSupport_regTrackChanged = true;
                }
                break;

            case EVENT_PLAYBACK_POS_CHANGED:
                //reset it if recv any status first
                if(mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT)) {
                    mPlayerHandler.removeMessages(MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT);
                }

                if (RSP_CHANGED == ctype) {
                    // The low 32 bits of the parameter become the play position.
                    int playTime = (int)param;

                    mMediaPlayingTime = playTime;

                    /*stream is playing but status is not, query the play status*/
                    if((PLAYING != this.mPlaybackStatus) && (BluetoothA2dp.STATE_PLAYING == this.mA2dpSinkPlayState)) {
                        // The stream plays but the cached status disagrees, so the real status is
                        // fetched.
                        inQueue(mRequestQueue, CMD_GET_PLAYERSTATUS, null);
                    }

                    // Position notifications now supply the time, so the periodic poll is stopped.
                    if(mPlayerHandler.hasMessages(MSG_GET_PLYAER_STATE)) {
                        //position notifications arrive, stop the periodic play status query
                        mPlayerHandler.removeMessages(MSG_GET_PLYAER_STATE);
                    }

                    dispatchPlayStatusChanged();

                    inQueue(mRequestQueue, CMD_REG_NOTIFICATION_PLAYBACK_POS_CHANGED, null);

                    if (!mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT)) {
                        mPlayerHandler.sendEmptyMessageDelayed(MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT,
                                WAIT_CNF_TIMEOUT);
                    }
                } else if (RSP_REJECT == ctype) {
                    // Marking the flag and re-applying the current status lets
                    // updatePlaybackStatus start polling if the status is PLAYING.
                    this.mIsTgNotSupport_regPosChanged = true;

                    updatePlaybackStatus(this.mPlaybackStatus);
                }
                break;

            default:
                break;
        }
        // Runs for every event and type, so each confirmation lets one queued request out.
        deQueue(mRequestQueue);
    }

    /*
     * handler for ACTION_PASSTHROUGH_CMD_CNF
     */
    void handlePassthroughCmdCnf(Intent intent) {
        // Missing extras default to 0xff; the key value does not change what happens.
        int key_value = intent.getIntExtra("com.brarobex.bluetooth.avrcpct.profile.extra.KEY_VALUE", 0xff);
        int key_state = intent.getIntExtra("com.brarobex.bluetooth.avrcpct.profile.extra.KEY_STATE", 0xff);

        if (key_state == KEY_RELEASE) {
            switch (key_value) {
                //no key confirmation needed.
                default:
                    break;
            }
        }

        // Press and release are confirmed separately, so one command takes two confirmations to
        // undo its two increments.
        mpassthroughCmdCount--;

        deQueue(mRequestQueue);
    }

    int getRemoteNotifyEvent() {
        return mRemoteNotifyEvent;
    }

    byte getPlaybackStatus() {
        return mPlaybackStatus;
    }

    /**
     * Queues the command and, only if one was queued, sends the request at the head of the queue.
     * That may be an earlier request with higher priority rather than this one.
     */
    void sendCommand(BluetoothDevice device, int cmd) {
        int oldIndex = mCmdIndex;
        inQueue(mRequestQueue, cmd, device);

        //only dequeue when the command was queued
        if (mCmdIndex > oldIndex) {
            // A throttled pass-through or a blocked play status query adds nothing, so nothing is
            // sent.
            deQueue(mRequestQueue);
        }
    }

    /**
     * Acts only on a change. Becoming foreground re-sends the cached data and, if the stream
     * plays, checks audio after 1000 ms, which may fade back to full volume. Going to background
     * only stores the flag that setA2dpAudioMode and the fades consult.
     */
    void onPlayerStateChanged(boolean isForeground) {
        if(mIsForeground == isForeground) {
            return;
        }

        mIsForeground = isForeground;
        if(isForeground) {
            //flush metadata
            this.dispatchMetadataChanged();
            this.dispatchPlayStatusChanged();

            if(BluetoothA2dp.STATE_PLAYING == mA2dpSinkPlayState) {
                // The check runs only if the stream was playing when the state changed.
                mPlayerHandler.sendEmptyMessageDelayed(MSG_CHECK_AUDIO_STATE, 1000);
            }
        }
    }

    /**
     * Re-sends the cached metadata and status to every callback without asking the target.
     */
    void flushMetadata() {
        this.dispatchMetadataChanged();
        this.dispatchPlayStatusChanged();
    }


    /*
     * Register metadata callback with music controller.
     *
     * @param callback interface with callback method.
     */
    void registerCallback(AvrcpControllerProfile.MetadataCallback callback) {
        // The same callback is added only once.
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    /*
     * Unregister metadata callback with music controller.
     *
     * @param callback interface with callback method.
     */
    void unregisterCallback(AvrcpControllerProfile.MetadataCallback callback) {
        // Removing a callback that is not registered does nothing.
        synchronized (mCallbacks) {
            if (mCallbacks.contains(callback)) {
                mCallbacks.remove(callback);
            }
        }
    }

    /**
     * Abandons focus and marks output NONE without calling setAudioParam; it does nothing if
     * output is already NONE.
     */
    void close() {
        if(null != mAudioManager && A2DP_AUDIO_OUTPUT_NONE != mAudioMode) {
            mAudioManager.abandonAudioFocus(mOnAFChangeListener);

            mAudioMode = A2DP_AUDIO_OUTPUT_NONE;
        }
    }

    /**
     * One queued request. mcmd_index holds the CMD_* code, not a sequence number, and mDevice may
     * be null for queries that need no device.
     */
    private class avrcpct_player_request {
        public int mcmd_index;
        public BluetoothDevice mDevice;
        /**
         * mpriority is the CMD_PRIORITY level; mpriority2 is the mCmdIndex sequence number used to
         * break ties.
         */
        public int mpriority;
        public int mpriority2;

        public avrcpct_player_request(int cmd_index, BluetoothDevice device, int priority, int priority2 ) {
            mcmd_index = cmd_index;
            mDevice = device;
            mpriority = priority;
            mpriority2 = priority2;
        }
    }

    /******************************************
     *                    Private Methods
     *******************************************/
    private synchronized void deQueue(PriorityQueue<avrcpct_player_request> Q) {
        // Removes and sends at most one request per call; an empty queue sends nothing.
        if((Q != null) && (Q.peek() != null)) {
            avrcpct_player_request cmd = Q.poll();

            this.sendRequest(cmd);
        }
    }

    /**
     * Both queue methods synchronize on this object, so queuing and removal from different threads
     * do not interleave.
     */
    private synchronized void inQueue(PriorityQueue<avrcpct_player_request> Q, int cmd_index, BluetoothDevice device) {
        avrcpct_player_request request = null;

        if(Q == null) {
            return;
        }

        switch (cmd_index) {
            case CMD_PLAY:
            case CMD_PAUSE:
            case CMD_PREV:
            case CMD_NEXT:
            case CMD_STOP:
                // Each sent key command adds 2 and each confirmation subtracts 1. From 0, a first
                // command is sent (count 2); a second before any confirmation is sent too (count
                // 4); a third sees 4 > 2, is dropped and the count resets to 0.
                if(this.mpassthroughCmdCount > 2) {
                    mpassthroughCmdCount = 0;

                    break;
                }

                request = new avrcpct_player_request(cmd_index, device, CMD_PRIORITY_9, this.mCmdIndex++);
                if(request != null) {
                    Q.offer(request);
                }
                break;

            case CMD_GET_ELEMENATTRIBUTES:
                request = new avrcpct_player_request(cmd_index, device, CMD_PRIORITY_6, this.mCmdIndex++);
                if(request != null) {
                    Q.offer(request);
                }
                break;

            case CMD_GET_PLAYERSTATUS:
                // While a reply is outstanding, no request is queued; a 6000 ms timeout is armed
                // instead, and it clears the counter if no reply comes.
                if((this.mgetPlayerStatusCount > 0)) {
                    if(!mPlayerHandler.hasMessages(MSG_WAIT_GETSTATE_CNF_TIMEOUT)) {
                        mPlayerHandler.sendEmptyMessageDelayed(MSG_WAIT_GETSTATE_CNF_TIMEOUT, WAIT_CNF_TIMEOUT);
                    }
                } else {
                    request = new avrcpct_player_request(cmd_index, device, CMD_PRIORITY_6, this.mCmdIndex++);
                    if(request != null) {
                        Q.offer(request);
                    }
                }
                break;

            case CMD_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED:
            case CMD_REG_NOTIFICATION_TRACK_CHANGED:
            case CMD_REG_NOTIFICATION_PLAYBACK_POS_CHANGED:
                // Registrations are not deduplicated; each call adds a request, even when one for
                // the same event is already queued.
                request = new avrcpct_player_request(cmd_index, device, CMD_PRIORITY_6, this.mCmdIndex++);
                if(request != null) {
                    Q.offer(request);
                }
                break;

            case CMD_GET_CAPABILITIES:
                // Capabilities sit at 8, between queries at 6 and key commands at 9.
                request = new avrcpct_player_request(cmd_index, device, CMD_PRIORITY_8, this.mCmdIndex++);
                if(request != null) {
                    Q.offer(request);
                }
                break;

            default:
                // An unknown code adds nothing, so sendCommand sends nothing for it.
                Log.w(TAG, "inQueue unknown cmd_index:" + cmd_index);
                break;
        }
    }

    /*
     * send AvrcpCt request to music controller
    */
    private void sendRequest(avrcpct_player_request q) {
        // Called with the queue lock held, because deQueue is synchronized.
        if(q == null) {
            return;
        }

        if(DEBUG) Log.d(TAG, "sendRequest, cmd_index:"+q.mcmd_index);

        // Records the CMD_* code of the request being sent.
        this.mLatestCmdIndex = q.mcmd_index;

        switch(q.mcmd_index) {
            case CMD_PLAY:
                // The counter rises by 2 for every key command, one for the press and one for the
                // release; confirmations bring it back down.
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_PLAY, KEY_PRESS);

                this.mpassthroughCmdCount++;
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_PLAY, KEY_RELEASE);

                this.mpassthroughCmdCount++;
                break;

            case CMD_PAUSE:
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_PAUSE, KEY_PRESS);

                this.mpassthroughCmdCount++;
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_PAUSE, KEY_RELEASE);

                this.mpassthroughCmdCount++;
                break;

            case CMD_PREV:
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_BACKWARD, KEY_PRESS);

                this.mpassthroughCmdCount++;
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_BACKWARD, KEY_RELEASE);

                this.mpassthroughCmdCount++;
                break;

            case CMD_NEXT:
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_FORWARD, KEY_PRESS);

                this.mpassthroughCmdCount++;
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_FORWARD, KEY_RELEASE);

                this.mpassthroughCmdCount++;
                break;

            case CMD_STOP:
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_STOP, KEY_PRESS);

                this.mpassthroughCmdCount++;
                mAvrcpCtProfile.sendPassThroughCmd(q.mDevice, KEY_STOP, KEY_RELEASE);

                this.mpassthroughCmdCount++;
                break;

            case CMD_GET_CAPABILITIES:
                byte capabilityId = 3;     //capability id 0x03: events supported

                mAvrcpCtProfile.getCapabilities(q.mDevice, capabilityId);
                break;

            case CMD_GET_ELEMENATTRIBUTES:
                // Asks for title, artist and album only; the reply reaches
                // handleGetElementAttributesCnf. The request carries no device.
                long identifier = 0;
                byte attrCount = 3;
                int[] attr = new int[attrCount];

                attr[0] = MEDIA_ATTR_TITLE;
                attr[1] = MEDIA_ATTR_ARTIST;
                attr[2] = MEDIA_ATTR_ALBUM;

                mAvrcpCtProfile.getElementAttributes(identifier, attrCount, attr);
                break;

            case CMD_GET_PLAYERSTATUS:
                // The counter rises only when the request is actually sent, so a request still
                // waiting in the queue does not block another from being queued.
                mAvrcpCtProfile.getPlayStatus();

                //add get play status command count
                this.mgetPlayerStatusCount++;
                break;

            case CMD_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED:
                // Position registration passes 1 as its second argument; the other two pass 0.
                mAvrcpCtProfile.regNotifications(EVENT_PLAYBACK_STATUS_CHANGED, 0);
                break;

            case CMD_REG_NOTIFICATION_TRACK_CHANGED:
                mAvrcpCtProfile.regNotifications(EVENT_TRACK_CHANGED, 0);
                break;

            case CMD_REG_NOTIFICATION_PLAYBACK_POS_CHANGED:
                mAvrcpCtProfile.regNotifications(EVENT_PLAYBACK_POS_CHANGED, 1);
                break;

            default:
                break;
        }
    }

    /**
     * Stores the new status after acting on it. Only PLAYING starts work: possible polling, an
     * audio check after 700 ms and a stop of scanning. Any other status stops polling, but only
     * once the stream is also not playing.
     */
    private void updatePlaybackStatus(byte playState) {
        if(DEBUG) Log.d(TAG, "updatePlaybackStatus playState=" + playState);

        if(PLAYING == playState) {
            //poll the play status when position notifications are not available
            if (!this.mIsTgNotSupport_getPlayState && (this.mIsTgNotSupport_regPosChanged ||
                       ((0 == mMediaPlayingTime) && (0 == mMediaTotalTime) && (BluetoothA2dp.STATE_PLAYING == mA2dpSinkPlayState)))){
                // Polls after 300 ms if play status queries are allowed and either position
                // notifications are unavailable or both times are still 0 while the stream plays.
                mPlayerHandler.sendEmptyMessageDelayed(MSG_GET_PLYAER_STATE, 300);
            }

            // The audio check enables output, or restores volume when in foreground, once status
            // and stream both show playing.
            mPlayerHandler.sendEmptyMessageDelayed(MSG_CHECK_AUDIO_STATE, 700);

            LocalBluetoothAdapter.getInstance().stopScanning();
        } else if (BluetoothA2dp.STATE_NOT_PLAYING == mA2dpSinkPlayState) {
            // A non-PLAYING status with the stream still playing leaves polling running.
            mPlayerHandler.removeMessages(MSG_GET_PLYAER_STATE);
        }

        mPlaybackStatus = playState;
    }

    /**
     * Sends the cached status, total time and position to every callback while holding the list
     * lock.
     */
    private void dispatchPlayStatusChanged() {
        synchronized (mCallbacks) {
            for (AvrcpControllerProfile.MetadataCallback callback : mCallbacks) {
                callback.onPlayStatusChanged(mPlaybackStatus, mMediaTotalTime, mMediaPlayingTime);
            }
        }
    }

    private void dispatchMetadataChanged() {
        synchronized (mCallbacks) {
            for (AvrcpControllerProfile.MetadataCallback callback : mCallbacks) {
                // Arguments go in the order title, album, artist.
                callback.onMetadataChanged(mMediaTitle, mMediaAlbum, mMediaArtist);
            }
        }
    }

    /**
     * Applies an output mode through the sink profile and keeps focus and mAudioMode in step; arg
     * is passed through as the audio parameter, which for VOLUME is the level from 0 to 100.
     */
    private void setA2dpAudioMode(int mode, int arg) {
        if(DEBUG) Log.d(TAG, "setA2dpAudioMode mode:" + mode + ",curMode:"+ mAudioMode);

        // Repeated ENABLE, DISABLE or NONE calls return here; VOLUME never matches because it is
        // never stored.
        if(mode == mAudioMode) {
            //same audio mode
            return;
        }

        switch(mode) {
            case A2DP_AUDIO_OUTPUT_NONE:
                mA2dpSinkProfile.setAudioParam(A2DP_AUDIO_OUTPUT_NONE, arg);

                // Focus is abandoned and mAudioFocus reset to -1, so a later ENABLE has to pass
                // the permit checks again.
                mAudioManager.abandonAudioFocus(mOnAFChangeListener);
                mAudioMode = A2DP_AUDIO_OUTPUT_NONE;

                mAudioFocus = -1;

                break;

            case A2DP_AUDIO_OUTPUT_DISABLE:
                // DISABLE never moves out of NONE; only ENABLE leaves NONE.
                if(A2DP_AUDIO_OUTPUT_NONE  == mAudioMode) {
                    break;
                }

                mA2dpSinkProfile.setAudioParam(A2DP_AUDIO_OUTPUT_DISABLE, arg);

                mAudioMode = A2DP_AUDIO_OUTPUT_DISABLE;
                break;

            case A2DP_AUDIO_OUTPUT_ENABLE:
                boolean requestPermit = false;
                int type = getCurrentAudioFocusContentType();

                Log.i(TAG, "mAudioMode:" + mAudioMode + ",mAudioFocus:"+mAudioFocus + ",isForeground:"+mIsForeground + ",type:"+type);

                // Enabling is allowed when focus is at or above AUDIOFOCUS_GAIN, when the active
                // content type is one of the listed ones, or when in foreground; otherwise the
                // mode stays unchanged.
                if(mAudioFocus >= AudioManager.AUDIOFOCUS_GAIN) {
                    requestPermit = true;
                } else {
                    //focus content types 0, 1, 5 and 6 allow output without being in foreground
                    if((0 == type)
                            || (6 == type)
                            || (1 == type)
                            || (5 == type)){
                        requestPermit =  true;
                    } else if(this.mIsForeground) {
                        requestPermit =  true;
                    }
                }

                if(!requestPermit) {
                    break;
                }
                // Focus is requested for STREAM_MUSIC before output is enabled.
                mAudioManager.requestAudioFocus(mOnAFChangeListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

                // Types 6 and 1, and type 5 while in background, start at reduced volume;
                // everything else fades back up to 100.
                if((6 == type)
                        || (1 == type)
                        || ((5 == type)
                            && (!mIsForeground))){
                    mPlayerHandler.removeMessages(MSG_FADEUP);
                    mPlayerHandler.sendEmptyMessage(MSG_FADEDOWN);
                } else {
                    //fadein
                    mPlayerHandler.removeMessages(MSG_FADEDOWN);
                    mPlayerHandler.sendEmptyMessage(MSG_FADEUP);
                }

                // The mode is stored and focus recorded as gained, so further ENABLE calls return
                // early until the mode changes.
                mA2dpSinkProfile.setAudioParam(A2DP_AUDIO_OUTPUT_ENABLE, arg);

                mAudioMode = A2DP_AUDIO_OUTPUT_ENABLE;

                mAudioFocus = AudioManager.AUDIOFOCUS_GAIN;
                break;

            case A2DP_AUDIO_OUTPUT_VOLUME:
                mA2dpSinkProfile.setAudioParam(A2DP_AUDIO_OUTPUT_VOLUME, arg);
                break;
        }
    }

    // The content type of the first active playback, 0 when nothing plays.
    private int getCurrentAudioFocusContentType() {
        // Only the first active configuration counts; with none active the result is 0, which
        // grants the enable permit.
        List<AudioPlaybackConfiguration> configs = mAudioManager.getActivePlaybackConfigurations();
        return configs.isEmpty() ? 0 : configs.get(0).getAudioAttributes().getContentType();
    }

    /**
     * Runs every delayed task for this object on the Looper of the constructing thread.
     */
    private Handler mPlayerHandler = new Handler() {
        // Current output level; fades end at 40 or 100 and the mute ramp at 0.
        int mCurrentVolume = 100; // 0..100
        // Set when a transient loss muted output while the target was playing; MSG_MUTEOUT uses it
        // to resume and then clears it.
        boolean mIsInterrupt = false;

        @Override
        public void handleMessage(Message msg) {
            if(DEBUG) Log.d(TAG, "handleMessage:"+msg.what);

            switch (msg.what) {
                // Polls once a second while queries are allowed, AVRCP is connected and the stream
                // plays; the chain stops as soon as any of these fails.
                case MSG_GET_PLYAER_STATE:
                    if((!mIsTgNotSupport_getPlayState) &&(null != mAvrcpCtProfile)
                       &&(BluetoothProfile.STATE_CONNECTED == mAvrcpCtState)
                       &&(BluetoothA2dp.STATE_PLAYING == mA2dpSinkPlayState)) {
                        // A null device works here because play status queries take no device.
                        sendCommand(null, CMD_GET_PLAYERSTATUS);

                        this.sendEmptyMessageDelayed(MSG_GET_PLYAER_STATE, 1000);
                    } else {
                        this.removeMessages(MSG_GET_PLYAER_STATE);
                    }
                    break;

                case MSG_CHECK_STREAM_STATE:
                    if(BluetoothA2dp.STATE_PLAYING == mA2dpSinkPlayState) {
                        setA2dpAudioMode(A2DP_AUDIO_OUTPUT_ENABLE, 0);
                    } else {
                        setA2dpAudioMode(A2DP_AUDIO_OUTPUT_DISABLE, 0);

                        // Pending stream checks are dropped once output is disabled.
                        removeMessages(MSG_CHECK_STREAM_STATE);
                    }
                    break;

                case MSG_CHECK_AUDIO_STATE:
                    // Acts only when status and stream both show playing; with the stream stopped,
                    // output is disabled; if only the status is not PLAYING, nothing happens.
                    if((PLAYING == mPlaybackStatus) && (BluetoothA2dp.STATE_PLAYING == mA2dpSinkPlayState)) {
                        if(A2DP_AUDIO_OUTPUT_ENABLE != mAudioMode) {
                            setA2dpAudioMode(A2DP_AUDIO_OUTPUT_ENABLE, 0);
                        } else if(mIsForeground){
                            // Below full volume in foreground, the fade up ramps the level back to
                            // 100.
                            if(mCurrentVolume < 100) {
                                this.removeMessages(MSG_FADEDOWN);
                                this.sendEmptyMessage(MSG_FADEUP);
                            }
                        }
                    } else if(BluetoothA2dp.STATE_PLAYING != mA2dpSinkPlayState) {
                        /*BT AudioSink not ready*/
                        setA2dpAudioMode(A2DP_AUDIO_OUTPUT_DISABLE, 0);
                    }
                    break;

                case MSG_FADEDOWN:
                    // From 100 the steps go 80, 60, then 40, which is clamped; each step applies
                    // its level.
                    mCurrentVolume -= 20;
                    if (mCurrentVolume > 40) {
                        sendEmptyMessageDelayed(MSG_FADEDOWN, 10);
                    } else {
                        mCurrentVolume = 40;
                    }

                    setA2dpAudioMode(A2DP_AUDIO_OUTPUT_VOLUME, mCurrentVolume);
                    break;
                case MSG_FADEUP:
                    // From 40 the steps go 60, 80, then 100, which is clamped.
                    mCurrentVolume += 20;
                    if (mCurrentVolume < 100) {
                        sendEmptyMessageDelayed(msg.what, 10);
                    } else {
                        mCurrentVolume = 100;
                    }

                    setA2dpAudioMode(A2DP_AUDIO_OUTPUT_VOLUME, mCurrentVolume);
                    break;

                case MSG_MUTEIN:
                    // From 100 the steps go 80, 60, 40, 20, 0, and only the step that reaches 0
                    // releases output and pauses.
                    mCurrentVolume -= 20;
                    if (mCurrentVolume > 0) {
                        this.removeMessages(MSG_FADEUP);
                        // A new message carries arg1 and arg2 forward, because the handled message
                        // is not reused after dispatch.
                        this.sendMessageDelayed(this.obtainMessage(msg.what, msg.arg1, msg.arg2), 10);
                    } else {
                        mCurrentVolume = 0;
                    }

                    setA2dpAudioMode(A2DP_AUDIO_OUTPUT_VOLUME, mCurrentVolume);

                    // muted: release the output and pause the remote player
                    if (0 == mCurrentVolume) {
                        // Full loss releases output and focus; transient loss only disables
                        // output.
                        if (AudioManager.AUDIOFOCUS_LOSS == msg.arg1) {
                            setA2dpAudioMode(A2DP_AUDIO_OUTPUT_NONE, 0);
                        } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == msg.arg1){
                            setA2dpAudioMode(A2DP_AUDIO_OUTPUT_DISABLE, 0);
                            // Once set, the interrupt flag stays set; otherwise it takes arg2,
                            // which is 1 when the target was playing at the loss.
                            mIsInterrupt = mIsInterrupt ? mIsInterrupt : (1 == msg.arg2);
                        }

                        // An interrupt, or a pending play check, is replaced by a pause check 2000
                        // ms later, and the flag is then set.
                        if (mIsInterrupt || this.hasMessages(MSG_PLAY_DELAY_CHECK )) {
                            this.removeMessages(MSG_PLAY_DELAY_CHECK);
                            this.sendEmptyMessageDelayed(MSG_PAUSE_DELAY_CHECK, CHECK_DELAY);

                            mIsInterrupt = true;
                        }

                        // The pause goes out at once if playing, otherwise 150 ms later; the pause
                        // handler still sends only if the status is PLAYING then.
                        int delay = (mPlaybackStatus == PLAYING) ? 0 : 150;
                        this.sendEmptyMessageDelayed(MSG_SEND_CMD_PAUSE, delay);

                        // Pending checks are dropped so they cannot enable output again while
                        // muted.
                        this.removeMessages(MSG_CHECK_STREAM_STATE);
                        this.removeMessages(MSG_CHECK_AUDIO_STATE);
                    }
                    break;

                case MSG_MUTEOUT:
                    // The caller has already stored a gain focus value, so the enable permit
                    // passes.
                    setA2dpAudioMode(A2DP_AUDIO_OUTPUT_ENABLE, 0);

                    if (mIsInterrupt) {
                        // Play goes out after 150 ms if the status is PLAYING and at once
                        // otherwise; the play handler sends only if not PLAYING.
                        int delay = (mPlaybackStatus == PLAYING) ? 150 : 0;
                        this.sendEmptyMessageDelayed(MSG_SEND_CMD_PLAY, delay);
                    }

                    // A pending pause check is replaced by a play check 2000 ms later.
                    if (mIsInterrupt || this.hasMessages(MSG_PAUSE_DELAY_CHECK)) {
                        this.removeMessages(MSG_PAUSE_DELAY_CHECK);
                        this.sendEmptyMessageDelayed(MSG_PLAY_DELAY_CHECK, CHECK_DELAY);   //recheck later in case play did not take effect
                    }
                    mIsInterrupt = false;

                    // Any fade down in progress is stopped before fading back up to 100.
                    this.removeMessages(MSG_FADEDOWN);
                    this.sendEmptyMessage(MSG_FADEUP);

                    this.removeMessages(MSG_CHECK_STREAM_STATE);
                    this.removeMessages(MSG_CHECK_AUDIO_STATE);
                    break;

                case MSG_SEND_CMD_PLAY:
                    // Play and pause go to the first connected device, and only while AVRCP is
                    // connected.
                    if((null != mAvrcpCtProfile) && (BluetoothProfile.STATE_CONNECTED == mAvrcpCtState)) {
                        List<BluetoothDevice> devices = mAvrcpCtProfile.getConnectedDevices();

                        if ((PLAYING != mPlaybackStatus) && (devices != null) && (devices.size() != 0)) {
                            sendCommand(devices.get(0), CMD_PLAY);
                        }
                    }
                    break;

                case MSG_SEND_CMD_PAUSE:
                    if((null != mAvrcpCtProfile) && (BluetoothProfile.STATE_CONNECTED == mAvrcpCtState)) {
                        List<BluetoothDevice> devices = mAvrcpCtProfile.getConnectedDevices();
                        if ((PLAYING == mPlaybackStatus) && (devices != null) && (devices.size() != 0)) {
                            sendCommand(devices.get(0), CMD_PAUSE);
                        }
                    }
                    break;

                case MSG_PLAY_DELAY_CHECK:
                    // A single retry; the check does not reschedule itself.
                    if (PLAYING != mPlaybackStatus) {
                        Log.d(TAG, "check play.");
                        sendEmptyMessage(MSG_SEND_CMD_PLAY);
                    }
                    break;

                case MSG_PAUSE_DELAY_CHECK:
                    if (PLAYING == mPlaybackStatus) {
                        Log.d(TAG, "check pause.");
                        sendEmptyMessage(MSG_SEND_CMD_PAUSE);
                    }
                    break;

            case MSG_WAIT_GETSTATE_CNF_TIMEOUT:
                // Lets the next poll queue a play status request after a lost reply.
                mgetPlayerStatusCount = 0;     //reset it here
                break;

            case MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT:
                // With no notification reply in time, the registration is queued again and sent,
                // and the timeout re-armed, unless the target was marked unsupported.
                if((!mIsTgNotSupport_regPlaybackState)) {        //check isTargetSupportReg
                    inQueue(mRequestQueue, CMD_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED, null);

                    // The message being handled has already left the queue, so this normally
                    // re-arms the timeout.
                    if(!mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT)) {
                        mPlayerHandler.sendEmptyMessageDelayed(MSG_REG_NOTIFICATION_PLAYBACK_STATUS_CHANGED_CNF_TIMEOUT,
                                                               WAIT_CNF_TIMEOUT);
                    }

                    deQueue(mRequestQueue);
                }
                break;

            case MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT:
                // Same retry for track change registration.
                if((!mIsTgNotSupport_regTrackChanged)) {      //check isTargetSupportReg
                    inQueue(mRequestQueue, CMD_REG_NOTIFICATION_TRACK_CHANGED, null);

                    if(!mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT)) {
                        mPlayerHandler.sendEmptyMessageDelayed(MSG_REG_NOTIFICATION_TRACK_CHANGED_CNF_TIMEOUT,
                                                               WAIT_CNF_TIMEOUT);
                    }

                    deQueue(mRequestQueue);
                }
                break;

            case MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT:
                // Same retry for position registration.
                if((!mIsTgNotSupport_regPosChanged)) {       //check isTargetSupportReg
                    inQueue(mRequestQueue, CMD_REG_NOTIFICATION_PLAYBACK_POS_CHANGED, null);

                    if(!mPlayerHandler.hasMessages(MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT)) {
                        mPlayerHandler.sendEmptyMessageDelayed(MSG_REG_NOTIFICATION_PLAYBACK_POS_CHANGED_CNF_TIMEOUT,
                                                               WAIT_CNF_TIMEOUT);
                    }

                    deQueue(mRequestQueue);
                }
                break;

            default:
                break;
            }
        }
    };

    // apply an external audio focus state
    public void setAudioFoucsState(int state) {
        // Applies a focus state given by outside code, with the same reactions as
        // mOnAFChangeListener.
        if(DEBUG) Log.d(TAG, "setAudioFoucsState:" + state);

        // Stored first, so the enable permit in setA2dpAudioMode sees this state.
        mAudioFocus = state;

        switch (state) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking fades down to 40 and stops any fade up.
                mPlayerHandler.removeMessages(MSG_FADEUP);
                mPlayerHandler.sendEmptyMessage(MSG_FADEDOWN);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                // Cancelling a pending unmute lets the newest focus state win.
                mPlayerHandler.removeMessages(MSG_MUTEOUT);
                Message msg = mPlayerHandler.obtainMessage();
                msg.what = MSG_MUTEIN;
                msg.arg1 = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                msg.arg2 = (mPlaybackStatus == PLAYING) ? 1 : 0;    //remember whether to resume playing later

                mPlayerHandler.sendMessage(msg);
            }
            break;

            case AudioManager.AUDIOFOCUS_LOSS: {
                // A full loss carries no arg2, so it never sets the interrupt flag.
                mPlayerHandler.removeMessages(MSG_MUTEOUT);
                Message msg = mPlayerHandler.obtainMessage();
                msg.what = MSG_MUTEIN;
                msg.arg1 = AudioManager.AUDIOFOCUS_LOSS;
                mPlayerHandler.sendMessage(msg);
            }
            break;

            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: {
                // Removing MSG_MUTEIN stops a mute ramp part way, since each step is a separate
                // delayed message.
                mPlayerHandler.removeMessages(MSG_MUTEIN);
                Message msg = mPlayerHandler.obtainMessage();
                msg.what = MSG_MUTEOUT;
                msg.arg1 = state;
                mPlayerHandler.sendMessage(msg);
            }
            break;

            default:
                break;
        }
    }

    // mAudioFocusChangeListener listen for focus state change
    AudioManager.OnAudioFocusChangeListener mOnAFChangeListener =
        new AudioManager.OnAudioFocusChangeListener() {
            // Records each focus change and posts the matching fade, mute or unmute message to
            // mPlayerHandler; registered through the focus request made when output is enabled.
            public void onAudioFocusChange(int focusChange) {
                if(DEBUG) Log.d(TAG, "onAudioFocusChange:" + focusChange);
                mAudioFocus = focusChange;

                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        mPlayerHandler.removeMessages(MSG_FADEUP);
                        mPlayerHandler.sendEmptyMessage(MSG_FADEDOWN);
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                        mPlayerHandler.removeMessages(MSG_MUTEOUT);
                        Message msg = mPlayerHandler.obtainMessage();
                        msg.what = MSG_MUTEIN;
                        msg.arg1 = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                        msg.arg2 = (mPlaybackStatus == PLAYING) ? 1 : 0;    //remember whether to resume playing later

                        mPlayerHandler.sendMessage(msg);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS: {
                    mPlayerHandler.removeMessages(MSG_MUTEOUT);
                    Message msg = mPlayerHandler.obtainMessage();
                    msg.what = MSG_MUTEIN;
                    msg.arg1 = AudioManager.AUDIOFOCUS_LOSS;
                    mPlayerHandler.sendMessage(msg);
                }
                break;

                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: {
                    mPlayerHandler.removeMessages(MSG_MUTEIN);
                    Message msg = mPlayerHandler.obtainMessage();
                    msg.what = MSG_MUTEOUT;
                    msg.arg1 = focusChange;
                    mPlayerHandler.sendMessage(msg);
                }
                break;

                default:
                    break;
                }
            }
        };
}
