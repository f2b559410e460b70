/*
 * Runs a line-based command exchange with a native service over an Android local socket, so that a
 * caller can switch a rear display on or off and query its state. On construction, a connect
 * thread makes up to ten connection attempts, and a receive thread waits for those attempts to
 * finish before reading reply lines. After init(), setState() and getState() queue commands on a
 * send HandlerThread, which writes each one to the socket and arms a five-second timeout on the
 * main looper. Replies and timeouts come back through the main handler to the registered listener
 * as integer codes. closeSocket() tears down the socket, the threads and any pending messages.
 */
package com.brarobex.reardisplay;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class RearDisplaySettings {
    private static final String TAG = "RearDisplaySettings";
    /**
     * The socket is looked up in the RESERVED local namespace. The enable and disable strings
     * serve both as outgoing commands and as the status replies to a state query.
     */
    private final String SOCKET_NAME = "rear_disp_setting";
    private final String ENABLE_REAR_DISPLAY = "rear_disp_enable";
    private final String DISABLE_REAR_DISPLAY = "rear_disp_disable";
    private final String GET_REAR_STATUS = "rear_disp_state_get";

    /**
     * The send handler switches only on the first three codes. MSG_TIMEOUT_INFO is posted to the
     * main handler instead.
     */
    private final int MSG_ENABLE = 0;
    private final int MSG_DISABLE = 1;
    private final int MSG_GET_STATE = 2;
    private final int MSG_ENABLE_TIMEOUT = 3;
    private final int MSG_DISABLE_TIMEOUT = 4;
    private final int MSG_RECEIVE_TIMEOUT = 5;
    private final int MSG_TIMEOUT_INFO = 6;
    /**
     * Milliseconds, used as the delay of the timeout message that each send arms.
     */
    private final int WAIT_TIMEOUT = 5000; // 5s

    private LocalSocketAddress mAddress;
    private LocalSocket mClient;
    private BufferedReader mIn = null;
    private PrintWriter mOut = null;

    /**
     * Set by the connect thread and read by the send, receive and close paths; closeSocket()
     * clears it.
     */
    private boolean mIsConnected = false;
    /**
     * Counts connection attempts from 1 and is only incremented on failure, so the connect loop
     * stops after the tenth failed attempt.
     */
    private int mConnectTime = 1;

    /**
     * Sentinel results of sendSocketMsg() and recvSocketMsg(); the receive loop treats
     * NOTHING_RETURN as end of input.
     */
    private final String CONNECT_FAIL = "Connect fail";
    private final String NOTHING_RETURN = "Nothing return";
    private final String SEND_OVER = "send over!";

    /**
     * Both threads are built for every instance, but only the private constructor starts them.
     */
    private ConnectSocketThread mConnectSocketThread = new ConnectSocketThread();
    private ReceiveSocketThread mReceiveSocketThread = new ReceiveSocketThread();

    /**
     * Holds the instance made by getInstance(); closeSocket() resets it to null.
     */
    public RearDisplaySettings mRearDisplaySettings = null;

    /**
     * The listener receives one of the codes 50 to 56 declared below, always on the main thread.
     */
    public interface onSwitchChangeListener {
        void responseOpeation(int res);
    }
    private onSwitchChangeListener mListener = null;

    public void setOnSwitchChangeListener(onSwitchChangeListener l) {
        mListener = l;
    }

    /**
     * Must run before setState() or getState(), because those post to mSendHandler, and the
     * receive thread posts to mMainHandler.
     */
    public void init() {
        Log.d(TAG, "init");
        mSendThread = new HandlerThread("Send");
        mSendThread.start();

        mSendHandler = new Handler(mSendThread.getLooper()) {
            public void handleMessage(Message msg) {
                // Holds each command until the connection attempts have ended, so that
                // mIsConnected is final before sending. The first command can therefore wait about
                // ten seconds if the service never answers.
                joinThread();

                switch(msg.what) {
                    case MSG_ENABLE:
                        Log.d(TAG, "mSendHandler:Receive MSG_ENABLE");
                        // The timeout is armed before sending, even when sendSocketMsg() returns
                        // CONNECT_FAIL. For example, an enable sent at t=0 with no reply reaches
                        // the listener as TIMEOUT (56) at t=5s, while a reply at t=2s removes the
                        // timeout first.
                        mMainHandler.sendMessageDelayed(
                                mMainHandler.obtainMessage(MSG_TIMEOUT_INFO),
                                WAIT_TIMEOUT);
                        String enableRes = sendSocketMsg(ENABLE_REAR_DISPLAY);
                        Log.d(TAG, "enableRes =" + enableRes);
                        break;

                    case MSG_DISABLE:
                        Log.d(TAG, "mSendHandler:Receive MSG_DISABLE");
                        mMainHandler.sendMessageDelayed(
                                mMainHandler.obtainMessage(MSG_TIMEOUT_INFO),
                                WAIT_TIMEOUT);
                        String disableRes = sendSocketMsg(DISABLE_REAR_DISPLAY);
                        Log.d(TAG, "disableRes =" + disableRes);
                        break;

                    case MSG_GET_STATE:
                        Log.d(TAG, "mSendHandler:Receive MSG_GET_STATE");
                        mMainHandler.sendMessageDelayed(
                                mMainHandler.obtainMessage(MSG_TIMEOUT_INFO),
                                WAIT_TIMEOUT);
                        String recRes = sendSocketMsg(GET_REAR_STATUS);
                        Log.d(TAG, "recRes =" + recRes);
                        break;

                    default:
                        Log.e(TAG, "mSendHandler:Invalid Message!");
                        break;
                }
            }
        };

        // Turns the receive thread's result messages into listener codes. Every result removes all
        // pending timeouts, so one reply also cancels the timeouts armed by earlier queued
        // commands.
        mMainHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ENABLE_SUCCESS:
                        Log.d(TAG, "mMainHandler:receive MSG_ENABLE_SUCCESS");
                        mMainHandler.removeMessages(MSG_TIMEOUT_INFO);
                        mListener.responseOpeation(ENABLE_OK);
                        break;

                    case MSG_ENABLE_FAIL:
                        Log.d(TAG, "mMainHandler:receive MSG_ENABLE_FAIL");
                        mMainHandler.removeMessages(MSG_TIMEOUT_INFO);
                        mListener.responseOpeation(ENABLE_FAIL);
                        break;

                    case MSG_DISABLE_SUCCESS:
                        Log.d(TAG, "mMainHandler:receive MSG_DISABLE_SUCCESS");
                        mMainHandler.removeMessages(MSG_TIMEOUT_INFO);
                        mListener.responseOpeation(DISABLE_OK);
                        break;

                    case MSG_DISABLE_FAIL:
                        Log.d(TAG, "mMainHandler:receive MSG_DISABLE_FAIL");
                        mMainHandler.removeMessages(MSG_TIMEOUT_INFO);
                        mListener.responseOpeation(DISABLE_FAIL);
                        break;

                    case MSG_STATUS_ENABLE:
                        Log.d(TAG, "mMainHandler:receive MSG_STATUS_ENABLE");
                        mMainHandler.removeMessages(MSG_TIMEOUT_INFO);
                        mListener.responseOpeation(STATUS_ENABLE);
                        break;

                    case MSG_STATUS_DISABLE:
                        Log.d(TAG, "mMainHandler:receive MSG_STATUS_DISABLE");
                        mMainHandler.removeMessages(MSG_TIMEOUT_INFO);
                        mListener.responseOpeation(STATUS_DISABLE);
                        break;

                    // Reached only when no result arrived within WAIT_TIMEOUT; no other message
                    // removes it.
                    case MSG_TIMEOUT_INFO:
                        Log.d(TAG, "mMainHandler:receive MSG_TIMEOUT_INFO");
                        mListener.responseOpeation(TIMEOUT);
                        break;
                    default:
                        Log.e(TAG, "mMainHandler:Invalid message!");
                        break;
                }

            }
        };
    }

    // Blocks until the connect thread has finished its attempts.
    private void joinThread() {
        Log.d(TAG, "joinThread");
        try {
            if (mConnectSocketThread.isAlive()) {
                Log.d(TAG, "mConnectSocketThread is alive,need to wait it terminal!");
                mConnectSocketThread.join();
            } else {
                Log.d(TAG, "mConnectSocketThread has terminaled!");
            }
        } catch (InterruptedException e) {
            // If interrupted, the caller goes on without waiting any further for the connect
            // thread.
            Log.e(TAG, "Interrupted exception");
            e.printStackTrace();
        }
    }

    /**
     * Reads one reply per line until end of stream, a read error, an interrupt or a disconnect,
     * and forwards each known reply to the main handler.
     */
    private class ReceiveSocketThread extends Thread {
        public void run() {
            Log.d(TAG, "ReceiveSocketThread run!");
            String recvRes = null;
            // The reader can only be built once the connect thread has settled whether the socket
            // is connected.
            joinThread();

            try {
                synchronized (RearDisplaySettings.this) {
                    Log.d(TAG, "ReceiveSocketThread:mIsConnected =" + mIsConnected);
                    // Without a connection, the thread ends at once and never reads.
                    if (!mIsConnected)
                        return ;
                    mIn = new BufferedReader(new InputStreamReader(mClient.getInputStream()));
                }
    	    } catch (IOException e) {
    		    Log.e(TAG, "IOException when new BufferedReader");
    		    e.printStackTrace();
    	    }

            Log.d(TAG, "ReceiveSocketThread:mIsConnected=" + mIsConnected);
            Log.d(TAG, "ReceiveSocketThread interrupted =" + this.isInterrupted());
            while (!this.isInterrupted() && mIsConnected) {
                recvRes = recvSocketMsg();
                Log.d(TAG, "ReceiveSocketThread:recvRes =" + recvRes);
                // readLine() returns null when the peer closes the stream, and recvSocketMsg()
                // maps an IOException to NOTHING_RETURN; either one ends the loop.
                if (recvRes == null || recvRes.equals(NOTHING_RETURN)) {
                    Log.d(TAG, "Break the while loop!");
                    break;
                }

                // Status replies reuse the command strings, while operation results use the
                // separate success and failure words.
                if (recvRes.equals(ENABLE_REAR_DISPLAY)) {
                    Log.d(TAG, "ReceiveSocketThread:Get status res -- ENABLE_REAR_DISPLAY");
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_STATUS_ENABLE));
                } else if (recvRes.equals(DISABLE_REAR_DISPLAY)) {
                    Log.d(TAG, "ReceiveSocketThread:Get status res -- DISABLE_REAR_DISPLAY");
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_STATUS_DISABLE));
                } else if (recvRes.equals("enable_success")) {
                    Log.d(TAG, "ReceiveSocketThread:ENABLE_SUCCESS");
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_ENABLE_SUCCESS));
                } else if (recvRes.equals("enable_fail")) {
                    Log.d(TAG, "ReceiveSocketThread:ENABLE_FAIL");
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_ENABLE_FAIL));
                } else if (recvRes.equals("disable_success")) {
                    Log.d(TAG, "ReceiveSocketThread:DISABLE_SUCCESS");
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_DISABLE_SUCCESS));
                } else if (recvRes.equals("disable_fail")) {
                    Log.d(TAG, "ReceiveSocketThread:DISABLE_FAIL");
                    mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_DISABLE_FAIL));
                } else {
                    // Also reached if closeSocket() clears mIsConnected during a read, because
                    // recvSocketMsg() then returns CONNECT_FAIL; the loop condition ends the
                    // thread next.
                    Log.e(TAG, "Invalid result!");
                }
            }

            synchronized (RearDisplaySettings.this) {
                Log.d(TAG, "Set the mIn = null!!");
                // Cleared under the instance lock, so that closeSocket() does not close a reader
                // this thread has already dropped.
                mIn = null;
            }
        }
    }

    /**
     * Creates the socket and retries connecting until one attempt succeeds or ten have failed.
     */
    private class ConnectSocketThread extends Thread {
        public void run() {
            synchronized (RearDisplaySettings.this) {
                mClient = new LocalSocket();
                Log.d(TAG, "mClient =" + mClient);
            }
        	mAddress = new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.RESERVED);
            // Each pass first sleeps one second, so a service that is up connects after about 1s,
            // and ten failures take about 10s.
            while((!mIsConnected) && (mConnectTime <= 10)) {
        	    try {
                    this.sleep(1000);
        	        Log.i(TAG, "Try to connect socket; ConnectTime =" + mConnectTime);
                    synchronized (RearDisplaySettings.this) {
            	        mClient.connect(mAddress);
                        Log.d(TAG, "ConnectSocketThread:2--mClient =" + mClient);
                    }
                    mIsConnected = true;
                    Log.d(TAG, "connect successfully!");
        	    } catch (Exception e) {
        	        // Any exception counts as a failed attempt, including an interrupt that
        	        // arrives during the sleep.
        	        mConnectTime++;
                    mIsConnected = false;
        	        Log.e(TAG, "connect fail!");
        	    }
            }
        }
    }

	/**
	 * Only logs: it starts neither thread, so an instance made this way never connects.
	 */
	public RearDisplaySettings(int param) {
        Log.d(TAG, "RearDisplaySettings Constructor with params");
    }

    /**
     * Field initializers have already created both threads. The receive thread blocks in
     * joinThread() until the connect thread ends.
     */
    private RearDisplaySettings() {
        Log.d(TAG, "Constructor:RearDisplaySettings");
        mConnectSocketThread.start();
        mReceiveSocketThread.start();
    }

    /**
     * Creates an instance only while mRearDisplaySettings is null, and that instance starts its
     * own connect and receive threads.
     */
    public RearDisplaySettings getInstance() {
        Log.d(TAG, "getInstance");
        if (mRearDisplaySettings == null) {
            Log.d(TAG, "mRearDisplaySettings == null");
            mRearDisplaySettings = new RearDisplaySettings();
        }
        return mRearDisplaySettings;
    }

    /**
     * Removing a queued command of the same kind first means repeated calls before the send thread
     * runs collapse into one send.
     */
    public void setState(boolean isEnable) {
        Log.d(TAG, "setState: enable =" + isEnable);
        if (isEnable) {
            mSendHandler.removeMessages(MSG_ENABLE);
            mSendHandler.sendMessage(mSendHandler.obtainMessage(MSG_ENABLE));
        } else {
            mSendHandler.removeMessages(MSG_DISABLE);
    		mSendHandler.sendMessage(mSendHandler.obtainMessage(MSG_DISABLE));
        }
    }

    /**
     * Coalesces like setState(). The answer arrives later as STATUS_ENABLE or STATUS_DISABLE, or
     * as TIMEOUT.
     */
    public void getState() {
        Log.d(TAG, "getState");
        mSendHandler.removeMessages(MSG_GET_STATE);
        mSendHandler.sendMessage(mSendHandler.obtainMessage(MSG_GET_STATE));
    }

    private HandlerThread mSendThread = null;
    private HandlerThread mReceiverThread = null;

    private Handler mSendHandler = null;
    private Handler mReceiveHandler = null;
    private Handler mMainHandler = null;

    /**
     * Codes passed to the listener's responseOpeation().
     */
    private final int ENABLE_OK = 50;
    private final int ENABLE_FAIL = 51;
    private final int DISABLE_OK = 52;
    private final int DISABLE_FAIL = 53;
    private final int STATUS_ENABLE = 54;
    private final int STATUS_DISABLE = 55;
    private final int TIMEOUT = 56;

    /**
     * Codes the receive thread posts to the main handler. They run from 95 to 100 and do not
     * overlap the codes 0 to 6 above.
     */
    private final int MSG_ENABLE_SUCCESS = 98;
    private final int MSG_ENABLE_FAIL = 97;
    private final int MSG_DISABLE_SUCCESS = 99;
    private final int MSG_DISABLE_FAIL = 100;
    private final int MSG_STATUS_ENABLE = 96;
    private final int MSG_STATUS_DISABLE = 95;

    /**
     * Returns CONNECT_FAIL when not connected, NOTHING_RETURN on an IOException, and otherwise
     * SEND_OVER. It writes the command without waiting for a reply; the receive thread picks the
     * reply up.
     */
    private String sendSocketMsg(String msg) {
        Log.d(TAG, "sendSocketMsg:msg =" + msg);
    	String res = SEND_OVER;
    	
        if (!mIsConnected) {
            Log.e(TAG, "connect fail, cannot send message!");
            return CONNECT_FAIL;
        }

        try {
        	Log.d(TAG, "sendSocketMsg:out begin:");
            synchronized (this) {
            	Log.d(TAG, "sendSocketMsg:mClient =" + mClient);
            	// The writer is created once under the instance lock and reused by later sends;
            	// closeSocket() resets it.
            	if (mOut == null) {
            	    mOut = new PrintWriter(mClient.getOutputStream());
            	}
            }
            Log.d(TAG, "sendSocketMsg:out end.");
            
            Log.d(TAG, "sendSocketMsg:out.println begin:");
            // println appends the line terminator that the peer's line reading needs, and flush
            // pushes the bytes out immediately.
            mOut.println(msg);
            Log.d(TAG, "sendSocketMsg:out.println end!");
        	
            Log.d(TAG, "sendSocketMsg:out flush begin:");
            mOut.flush();
            Log.d(TAG, "sendSocketMsg:out flush end!");
            res = SEND_OVER;
        } catch (IOException e) {
        	Log.e(TAG, "IOException");
            e.printStackTrace();
            res = NOTHING_RETURN;
            Log.d(TAG, NOTHING_RETURN);
        }

        return res;
    }

    /**
     * Blocks in readLine() until a full line, end of stream (null) or an error (NOTHING_RETURN)
     * arrives.
     */
    private String recvSocketMsg() {
    	Log.d(TAG, "recvSocketMsg");
        String res = null;

        if (!mIsConnected) {
            Log.e(TAG, "connect fail, cannot recv message!");
            return CONNECT_FAIL;
        }

        try {
        	Log.d(TAG, "in.readLine() Begin:");
            res = mIn.readLine();
            Log.d(TAG, "in.readLine() End!");
        	Log.d(TAG, "res =" + res);
        } catch (IOException e) {
        	Log.e(TAG, "recvSocketMsg:IOException occur!");
            e.printStackTrace();
            res = NOTHING_RETURN;
            Log.d(TAG, NOTHING_RETURN);
        }
        return res;
    }

    public void close() {
        Log.d(TAG, "close");
        closeSocket();
    }

    /**
     * Shuts down and closes the socket under the instance lock, then stops the threads and drops
     * every queued message. After this, the instance cannot send again until a new connection
     * exists.
     */
    private void closeSocket() {
    	Log.i(TAG, "closeSocket");
        try {
            synchronized (RearDisplaySettings.this) {
                Log.d(TAG, "input stream close begin:");
                // Shutting down input first makes a readLine blocked in the receive thread return,
                // so that thread leaves its loop. A socket that never connected, or one that an
                // earlier close dropped, has nothing to shut down.
                if (mIsConnected)
                    mClient.shutdownInput();
                Log.d(TAG, "input stream close end!");

                Log.d(TAG, "output stream close begin:");
                if (mIsConnected)
                    mClient.shutdownOutput();
                // Dropping the writer makes a later send build a fresh one instead of reusing the
                // closed stream.
                mOut = null;
                Log.d(TAG, "output stream close end:");

                Log.d(TAG, "mIn close begin:");
                if (mIn != null)
                    mIn.close();
                Log.d(TAG, "mIn close end!");

                Log.d(TAG, "mClient close begin:");
                if (mClient != null)
                    mClient.close();
                Log.d(TAG, "mClient close end!");
                mClient = null;

                // Cleared last inside the lock, so that the receive loop and sendSocketMsg() see
                // no connection from here on.
                mIsConnected = false;
            }

            mRearDisplaySettings = null;

            if (mSendThread != null && mSendThread.isAlive()) {
                // quit() discards queued commands and ends the send looper.
                mSendThread.quit();
                mSendThread = null;
            }

            if (mConnectSocketThread != null && mConnectSocketThread.isAlive()) {
                // A thread whose interrupt flag is still set is forgotten; one that already
                // cleared the flag stays referenced.
                mConnectSocketThread.interrupt();
                if (mConnectSocketThread.isInterrupted()) {
                    Log.d(TAG, "mConnectSocketThread is interrupted!");
                    mConnectSocketThread = null;
                }
            }

            if (mReceiveSocketThread != null && mReceiveSocketThread.isAlive()) {
                mReceiveSocketThread.interrupt();
                if (mReceiveSocketThread.isInterrupted()) {
                    Log.d(TAG, "mReceiveSocketThread is interrupted!");
                    mReceiveSocketThread = null;
                }
            }
            // Dropping main-handler messages also cancels any armed timeout, so the listener gets
            // no TIMEOUT after close.
            mSendHandler.removeCallbacksAndMessages(null);
            mMainHandler.removeCallbacksAndMessages(null);
    	} catch (IOException e) {
            Log.e(TAG, "closeSocket:IOException occur!");
            e.printStackTrace();
        }
    }
}
