package com.prileza.host.input;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.prileza.utils.common.WLog;

/**
 * Runnable task for holding keys pressed until timeout.
 * 
 */
final class ReleaseTimeoutTask implements Runnable {

    /**
     * Current state of the key, which was since them pressed.
     */
    final KeyPressState state;

    /**
     * Whether the shift meta state is set.
     */
    final boolean metaState;


    /**
     * Creates a new ReleaseTimeoutTask object.
     * @param state current state of the key.
     * @param metaState whether the shift meta state is set.
     */
    ReleaseTimeoutTask(final KeyPressState state, final boolean metaState) {
        this.state = state;
        this.metaState = metaState;
    }

    @Override
    public final void run() {
        // Cleared first, so the cancel in a late PostKeyTask up skips this task.
        this.state.releaseTask = null;

        long eventTimeMs = SystemClock.uptimeMillis();
        int meta = this.metaState ? KeyEvent.META_SHIFT_ON : 0;

        // Keeps the original downTime so the receiver pairs this up with the press that timed out.
        KeyEvent ke = new KeyEvent(this.state.downTime, eventTimeMs, KeyEvent.ACTION_UP,
                this.state.keyCode, 0, meta);

        WLog.v("KeyboardTracker: button release timeout for keyCode " + this.state.keyCode);

        this.state.tracker.keyEventSink.injectKey(ke);
        // After removal, a late real up finds no state and injects a second up with a fresh
        // downTime.
        this.state.tracker.pressedKeys.remove(this.state);
    }

}
