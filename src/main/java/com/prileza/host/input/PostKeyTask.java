package com.prileza.host.input;

import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * Runnable task for injection of key event by using the tracker for correct
 * handling of long presses and release timeouts.
 * 
 */
final class PostKeyTask implements Runnable {

    /**
     * Keyboard tracker which contains the state of the keyboard.
     */
    final KeyboardTracker tracker;

    /**
     * Key code of the pressed or released key.
     */
    final int keyCode;

    /**
     * Whether the key is pressed or released.
     */
    final boolean down;

    /**
     * Whether the shift meta state is set.
     */
    final boolean metaState;

    /**
     * Creates a new PostKeyTask object.
     * 
     * @param tracker
     *            keyboard tracker used for injection of the key event
     * @param keyCode
     *            key code of the new key state
     * @param down
     *            whether the key is pressed or released
     * @param metaState
     *            whether the shift meta state is set
     */
    PostKeyTask(final KeyboardTracker tracker,
            final int keyCode, final boolean down, final boolean metaState) {
        this.tracker = tracker;
        this.keyCode = keyCode;
        this.down = down;
        this.metaState = metaState;
    }

    @Override
    public final void run() {
        KeyPressState keyState = null;
        // find the pressed key with the same key code
        for (int i = 0; i < tracker.pressedKeys.size(); i++) {
            if (tracker.pressedKeys.get(i).keyCode == keyCode) {
                keyState = tracker.pressedKeys.get(i);
            }
        }

        if (down) {
            // A repeated down without an up first cancels the old timers, so a stale release
            // timeout cannot fire for the new press.
            if (keyState != null) {
                // release the key already pressed
                keyState.cancelPendingTasks();
                tracker.pressedKeys.remove(keyState);
            }

            // press the key
            keyState = new KeyPressState(tracker, this.keyCode);
            keyState.schedulePendingTasks(this.metaState);
            tracker.pressedKeys.add(keyState);

        } else {
            // An up with no tracked press gets a temporary state whose downTime is now, so the up
            // event still carries a valid down time.
            if (keyState == null) {
                keyState = new KeyPressState(tracker, this.keyCode);
            }
        }

        KeyEvent ke;
        long eventTimeMs = SystemClock.uptimeMillis();
        int meta = this.metaState ? KeyEvent.META_SHIFT_ON : 0;
        ke = new KeyEvent(keyState.downTime, eventTimeMs, down ? KeyEvent.ACTION_DOWN
                : KeyEvent.ACTION_UP, this.keyCode, 0, meta);

        // Key released after a long press: mark the event as canceled
        if (!this.down && keyState.longPressed) {
            ke = KeyEvent.changeFlags(ke, ke.getFlags() | KeyEvent.FLAG_CANCELED
                            | KeyEvent.FLAG_CANCELED_LONG_PRESS);
        }

        tracker.keyEventSink.injectKey(ke);

        // Cleanup follows the injection, so the pending release timeout cannot inject a second up
        // for the same key.
        if (!this.down) {
            keyState.cancelPendingTasks();
            tracker.pressedKeys.remove(keyState);
        }
    }

}
