package com.prileza.host.input;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/*
 * Tracks pressed keys so that injected key-down events get matching key-up
 * events, with long press detection and an automatic release timeout.
 */
public final class KeyboardTracker {

    /**
     * Time after which a pressed key is released automatically.
     */
    int releaseTimeoutMs = 15000;

    /**
     * Default time required for a long press.
     */
    int longPressTimeoutMs = ViewConfiguration.getLongPressTimeout();

    /**
     * Handler used for delayed processing of pressed keys.
     */
    Handler handler;

    /***
     * List of the keys in pressed state.
     */
    ArrayList<KeyPressState> pressedKeys;

    /**
     * Destination for key event injection.
     */
    InjectionDriver keyEventSink;

    /**
     * Constructs the keyboard tracker.
     */
    public KeyboardTracker() {
        // Holds KeyPressState items; a new press of a code replaces its old entry, so the list
        // holds one entry per key code.
        this.pressedKeys = new ArrayList<KeyPressState>(2);
        this.keyEventSink = new AppKeyEventSink();
    }
    
    /**
     * Detaches UI handler.
     */
    public final void detachHandler () {
        // With no handler, postKeyEvent refuses every key. Tasks already posted still run; they
        // then schedule and cancel no long-press or release tasks.
        this.handler = null;
    }

    /**
     * Attaches UI handler. Should be called to enable keyboard tracker.
     *
     * @param handler
     *            UI handler used for posting key events
     */
    public final void setHandler (final Handler handler) {
        this.handler = handler;
    }

    /**
     * Posts an UI thread message for injection of the given key event.
     *
     * @param keyCode
     *            key code of the key event
     * @param down
     *            whether the key is pressed or released
     * @param metaState
     *            whether the shift meta state is set
     * @return true if the key code is handled and a handler is attached
     */
    public final boolean postKeyEvent (final int keyCode, final boolean down, boolean metaState) {
        boolean isKnownKey;
        boolean isAccepted = true;
        
        // check whether the key code is supported
        switch (keyCode) {
        case KeyEvent.KEYCODE_SOFT_LEFT:
        case KeyEvent.KEYCODE_SOFT_RIGHT:
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_POWER:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_EXPLORER:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_CONTACTS:
        case KeyEvent.KEYCODE_MUSIC:
            // Key is supported.
            isKnownKey = true;
            break;
        default:
            isKnownKey = false;
            break;
        }

        // if supported, send the key event
        if (isKnownKey && handler != null) {
            PostKeyTask e = new PostKeyTask(this, keyCode, down, metaState);
            // Injection runs later on the handler thread, so the pressedKeys list is only changed
            // there.
            handler.post(e);
        } else {
            isAccepted = false;
        }

        return isAccepted;
    }
}
