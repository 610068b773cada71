package com.prileza.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteControl;

import com.prileza.host.input.SonyInjectionDriver;
import com.prileza.rcbridge.MessageLoop;
import com.prileza.utils.common.WLog;

/**
 * Session with Sony's remote-control service: the vendor callback (SonyAccessListener) reports the
 * connection and the access rights, input goes through SonyInjectionDriver on its own loop, and
 * the engine reads the screen through the native handle.
 */
public final class SonyRemoteControl {
	/**
	 * Static, so one engine handle serves the whole process.
	 */
	static long nativeHandle;
	private static Handler mainHandler;

	ConnectionCallback remoteListener;
	boolean connected;
	boolean reconnecting;
	boolean unavailable;
	private final Context context;
	private RemoteControl remoteControl;
	private MessageLoop injection;

	private SonyRemoteControl(Context context, ConnectionCallback listener) {
		this.context = context;
		this.remoteListener = listener;
	}

	/**
	 * False where the vendor library is absent (not a Sony device).
	 */
	static boolean hasRemoteControl(Context context) {
		try {
			// LinkageError covers the vendor class or method missing on devices without the
			// library.
			return RemoteControl.a(context);
		} catch (LinkageError e) {
			return false;
		}
	}

	/**
	 * Connects; the listener learns the result on the main thread. Null if the service cannot be
	 * reached.
	 */
	static SonyRemoteControl newInstance(Context context, ConnectionCallback listener) {
		SonyRemoteControl control = new SonyRemoteControl(context, listener);
		try {
			control.remoteControl = RemoteControl.a(context, new SonyAccessListener(control));
			// connected is set only after the vendor call returns. On failure no instance is
			// returned.
			control.connected = true;
			return control;
		} catch (LinkageError e) {
			WLog.v("SonyRemoteControl: no remote control API");
		} catch (Exception e) {
			WLog.w("SonyRemoteControl: connect failed", e);
		}
		return null;
	}

	static Handler getMainHandler() {
		// Created on first use and then reused; it posts to the main looper.
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	/**
	 * The connect result is delivered once: the listener is detached before it is told.
	 */
	static void detachListener(SonyRemoteControl control) {
		control.remoteListener = null;
	}

	static void finishReconnect(SonyRemoteControl control) {
		control.reconnecting = false;
	}

	/**
	 * Hands the session to the engine; the handle is what the screen driver reads from.
	 */
	native long initNativeRemoteControl();

	native void nativeOnNeedNewFramebuffer();

	final void setupInjection() {
		// One loop per session, started before any event is posted to it.
		if (injection == null) {
			injection = new MessageLoop(new SonyInjectionDriver(remoteControl));
			injection.start();
		}
	}

	final void sendInjectEvent(Message message) {
		// Events sent before setupInjection, or after close or reconnect, are dropped.
		if (injection != null) {
			injection.post(message);
		}
	}

	/**
	 * Connects again after the session was lost; the vendor callback ends the reconnect.
	 */
	final void reconnect() {
		// Set before connecting so the vendor callback can end it. Each failure path clears it,
		// since no callback will come.
		reconnecting = true;
		if (injection != null) {
			// the next setupInjection drives the new session
			injection.stop();
			injection = null;
		}
		try {
			remoteControl = RemoteControl.a(context, new SonyAccessListener(this));
			connected = true;
		} catch (LinkageError e) {
			reconnecting = false;
		} catch (Exception e) {
			WLog.w("SonyRemoteControl: reconnect failed", e);
			reconnecting = false;
		}
	}

	final void close() {
		if (injection != null) {
			injection.stop();
			injection = null;
		}
		if (remoteControl != null) {
			// Releases the vendor session. The listener is dropped below, so no connect result
			// arrives after close.
			remoteControl.a();
			remoteControl = null;
		}
		connected = false;
		remoteListener = null;
	}
}
