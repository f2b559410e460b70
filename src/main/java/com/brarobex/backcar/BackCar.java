/*
 * A static Java facade over the native library "backcar_jni", which is loaded when the class is
 * first initialized. Most public methods log a line and then pass their arguments straight to the
 * matching native method. Native code calls back into signalNotifyNative, which forwards each
 * signal to whichever OnSignalListener was last registered. The EVENT_ and SIGNAL_ constants are
 * plain int codes that callers can compare against event and signal values.
 */
package com.brarobex.backcar;

import android.os.Message;
import android.util.Log;
import android.view.Surface;

public class BackCar {

	private static final String TAG = "[BackCarSDK]";
	public static final boolean SUPPORT_REAR_DISPLAY = false;

	public static final int EVENT_BACKCAR_IDLE = 0;
	public static final int EVENT_BACKCAR_START = 1;
	public static final int EVENT_BACKCAR_RUNNING = 2;
	public static final int EVENT_BACKCAR_STOP = 3;
	public static final int EVENT_BACKCAR_ERROR = 4;

	public static final int SIGNAL_READY = 1;
	public static final int SIGNAL_LOST = 2;
	public static final int SIGNAL_CHANGE = 3;
	public static final int SIGNAL_CHANGE_DONE = 4;

	/**
	 * Volatile, so a listener set on one thread is seen by the native callback, which may run on
	 * another thread.
	 */
	private static volatile OnSignalListener mOnSignalListener;

	public static interface OnSignalListener {
		void onSignal(int what, int arg1, int arg2);
	}

	private static native Message nativeGetEvent();

	private static native int nativeInit();

	private static native int nativeStart();

	private static native void nativeStop();

	private static native void nativeReset();

	private static native void nativeDeinit();

	private static native void nativeResume();

	private static native void nativeSuspend();

	private static native void nativeSetVideoSurface(Surface sfc);

	private static native void nativeConfig(int videoPort);

	private static native void nativeSetSourceRect(int left, int top, int width, int height);

	/**
	 * Returns whatever Message the native layer builds.
	 */
	public static Message getEvent() {
		Log.i(TAG, "getEvent() called\n");
		return nativeGetEvent();
	}

	public static int init() {
		Log.i(TAG, "init() called\n");
		return nativeInit();
	}

	public static void Deinit() {
		Log.i(TAG, "Deinit() called\n");
		nativeDeinit();
	}

	public static void setVideoSurface(Surface surface) {
		Log.i(TAG, "setVideoSurface() called\n");
		 nativeSetVideoSurface(surface);
	}

	public static void setRearVideoSurface(Surface surface) {
		Log.e(TAG, "setRearVideoSurface() called\n");
	}

	public static void playSound(byte[] set_array) {
		Log.e(TAG, "playSound() called\n");
	}

	public static int start() {
		Log.i(TAG, "start() called\n");
		return nativeStart();
	}

	public static void stop() {
		Log.i(TAG, "stop() called\n");
		nativeStop();
	}

	public static void reset() {
		Log.i(TAG, "reset() called\n");
		nativeReset();
	}

	public static void resume() {
		Log.i(TAG, "resume() called\n");
		nativeResume();
	}

	public static void suspend() {
		Log.i(TAG, "suspend() called\n");
		nativeSuspend();
	}

	public static void config(int video_port) {
		Log.i(TAG, "config() called\n");
		nativeConfig(video_port);
	}

	public static void SetSourceRect(int left, int top, int width, int height) {
		Log.i(TAG, "SetSourceRect() called\n");
		nativeSetSourceRect(left, top, width, height);
	}

	/**
	 * Passing null stops forwarding, and later signals are only logged.
	 */
	public static void setOnSignalListener(OnSignalListener listener) {
		Log.i(TAG, "setOnSignalListener() called\n");
		mOnSignalListener = listener;
	}

	// Called from native code to forward signal events to the listener.
	static private void signalNotifyNative(int msgWhat, int msgArg1, int msgArg2) {
		Log.i(TAG, "signalNotifyNative() called\n");
		// Read once into a local so that a concurrent setOnSignalListener(null) between the null
		// check and the call cannot cause a NullPointerException.
		OnSignalListener listener = mOnSignalListener;
		if (listener != null) {
			Log.i(TAG, "handleMessage msg: onSignal " + msgWhat);
			listener.onSignal(msgWhat, msgArg1, msgArg2);
		} else {
			Log.i(TAG, "handleMessage mOnSignalListener not set so do not notify");
		}
	}

	static {
		// Runs before any native method can be called; if the library cannot be loaded, class
		// initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("backcar_jni");
	}
}
