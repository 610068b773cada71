package com.prileza.rootbridge;

import android.hardware.input.InputManager;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.prileza.rcbridge.InputListener;
import com.prileza.rcbridge.RemoteLogger;

/**
 * The bridge's injector: runs on the request queue's thread and injects the clients' input
 * system-wide (the process holds INJECT_EVENTS or runs as root). Failures are answered to the
 * client that sent the request.
 */
final class RequestCallback implements InputListener {

    final RootBridgeService owner;

    RequestCallback(RootBridgeService owner) {
        this.owner = owner;
    }

    private static void inject(InputEvent event) {
        // waits until the event is dispatched, so the events of one request keep their order
        if (!InputManager.getInstance().injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH)) {
            RemoteLogger.warn("Input injection failed: " + event);
        }
    }

    public final void onInvalidInput(String error) {
        RemoteLogger.warn("Invalid input request: " + error);
    }

    public final void onError(Message msg, int error, String details) {
        RootBridgeService.sendError(msg, error, details);
    }

    public final void onText(String text) {
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events == null) {
            onInvalidInput("No key mapping for text");
            return;
        }
        for (KeyEvent event : events) {
            inject(KeyEvent.changeTimeRepeat(event, SystemClock.uptimeMillis(), 0));
        }
    }

    public final void injectKey(KeyEvent event) {
        inject(event);
    }

    public final void onKeyCode(int code) {
        long now = SystemClock.uptimeMillis();
        inject(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        inject(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    public final void onMotionEvent(MotionEvent event) {
        event.setSource(InputDevice.SOURCE_TRACKBALL);
        inject(event);
    }

    public final void onTouchEvent(MotionEvent event) {
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        inject(event);
    }
}
