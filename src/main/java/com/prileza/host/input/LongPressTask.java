package com.prileza.host.input;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.prileza.utils.common.WLog;

/**
 * Runnable task for recognizing long key presses.
 * 
 */
final class LongPressTask implements Runnable {

    /**
     * Current state of the key, which was since them pressed.
     */
    final KeyPressState state;

    /**
     * Whether the shift meta state is set.
     */
    final boolean metaState;

    /**
     * Creates a new LongPressTask object.
     * 
     * @param state
     *            current state of the pressed key
     * @param metaState
     *            whether the shift meta state is set
     */
    LongPressTask(final KeyPressState state, final boolean metaState) {
        this.state = state;
        this.metaState = metaState;
    }

    @Override
    public final void run() {
        // flag long press and send a new long press key event
        this.state.longPressTask = null;
        this.state.longPressed = true;

        long eventTimeMs = SystemClock.uptimeMillis();
        int meta = this.metaState ? KeyEvent.META_SHIFT_ON : 0;

        KeyEvent ke;
        ke = new KeyEvent(this.state.downTime, eventTimeMs, KeyEvent.ACTION_DOWN,
                this.state.keyCode, 1, meta);

        // FLAG_LONG_PRESS lets the receiver treat this as a long press; the later up is then sent
        // canceled.
        ke = KeyEvent.changeFlags(ke, ke.getFlags() | KeyEvent.FLAG_LONG_PRESS);

        WLog.v("KeyboardTracker: long press for keyCode " + this.state.keyCode);

        this.state.tracker.keyEventSink.injectKey(ke);

    }

}
