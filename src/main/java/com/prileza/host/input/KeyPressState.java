package com.prileza.host.input;

import android.os.SystemClock;

/**
 * State of the pressed key in the keyboard tracker. Keeps the process state and
 * recognizes, whether the key was pressed for a long time. Can also detect
 * release timeout for keys.
 * 
 */
final class KeyPressState {

    /**
     * Keyboard tracker which contains the state of the keyboard.
     */
    final KeyboardTracker tracker;

    /**
     * The key code of the pressed key.
     */
    public int keyCode;

    /**
     * Time when the key was pressed.
     */
    public long downTime;

    /**
     * State, whether the key was pressed for a long time.
     */
    public boolean longPressed;

    /**
     * Task used for delayed detection of long presses.
     */
    Runnable longPressTask;

    /**
     * Task used for detection of release timeout.
     */
    Runnable releaseTask;

    /**
     * Creates a new KeyPressState object.
     *
     * @param tracker
     *            keyboard tracker that tracks the keyboard state and contains
     *            pressed keys
     * @param keyCode
     *            key code of the key
     */
    public KeyPressState(final KeyboardTracker tracker, final int keyCode) {
        this.tracker = tracker;
        this.longPressed = false;
        this.longPressTask = null;
        this.releaseTask = null;
        this.keyCode = keyCode;
        // Uptime clock, matching the eventTime that the tasks stamp, so KeyEvent timing stays
        // consistent.
        this.downTime = SystemClock.uptimeMillis();
    }

    /**
     * Cancels any pending delayed tasks.
     */
    public final void cancelPendingTasks() {
        if (longPressTask != null) {
            // After detachHandler nothing is posted, so there is nothing to remove.
            if (tracker.handler != null)
                tracker.handler.removeCallbacks(longPressTask);
            // Nulling the field marks the task gone, so a second cancel does nothing.
            longPressTask = null;
        }
        if (releaseTask != null) {
            if (tracker.handler != null)
                tracker.handler.removeCallbacks(releaseTask);
            releaseTask = null;
        }
    }

    /**
     * Schedules the delayed tasks for tracking long presses and timed button
     * release.
     *
     * @param metaState
     *            true if the shift meta state is set
     */
    public final void schedulePendingTasks(boolean metaState) {
        // A key task that was still queued when the handler was detached schedules nothing.
        if (tracker.handler == null)
            return;
        // Long press and release tasks (both must be cancelable)
        longPressTask = new LongPressTask(this, metaState);
        // Both are posted on the same handler, so they run on the thread that also runs
        // PostKeyTask and the list changes stay on one thread.
        tracker.handler.postDelayed(longPressTask, tracker.longPressTimeoutMs);
        releaseTask = new ReleaseTimeoutTask(this, metaState);
        // With defaults, the long press fires at the system long-press timeout and the forced
        // release at 15000 ms.
        tracker.handler.postDelayed(releaseTask, tracker.releaseTimeoutMs);
    }
}
