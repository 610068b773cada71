/*
 * A progress dialog whose show is delayed on a Handler bound to the constructing thread's looper
 * until 500 ms after the first show request. A dismiss within that window means the dialog never
 * appears. show only schedules showRunnable, and the runnable clears the pending state and calls
 * the real ProgressDialog show. dismiss also cancels a pending show, and isShowing reports true
 * while a show is pending. The start time and base delay are saved and restored with the instance
 * state.
 */
package com.prileza.host;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

public final class DelayedProgressDialog extends ProgressDialog {
    private final Handler handler = new Handler();
    private int baseDelay = 500;
    private Runnable pendingShow;
    private final Runnable showRunnable = new DelayedShowRunnable(this);
    /**
     * Elapsed realtime of the first show request; 0 means no delay window is running. It is kept
     * across repeated show calls so they do not push the appearance later.
     */
    private long startTime;

    public DelayedProgressDialog(Context context) {
        super(context);
    }

    private void cancelPendingShow(boolean resetStart) {
        if (this.pendingShow != null) {
            this.handler.removeCallbacks(this.pendingShow);
            this.pendingShow = null;
        }
        if (resetStart) {
            this.startTime = 0;
        }
    }

    private boolean isWaitingToShow() {
        return this.pendingShow == this.showRunnable && this.startTime != 0;
    }

    private static int clampDelay(long delay) {
        // For example, a remaining time of -200 ms gives 0, and 20000 ms gives 10000.
        return (int) Math.min(Math.max(0L, delay), 10000L);
    }

    private void scheduleShow() {
        if (this.pendingShow != null) {
            this.handler.removeCallbacks(this.pendingShow);
        }
        long now = SystemClock.elapsedRealtime();
        if (this.startTime == 0) {
            this.startTime = now;
        }
        // For example, a first show at t=1000 posts with a 500 ms delay. A second show at t=1300
        // reposts with 200 ms, so the dialog still appears at t=1500.
        int delay = clampDelay((this.startTime + ((long) this.baseDelay)) - now);
        this.pendingShow = this.showRunnable;
        this.handler.postDelayed(this.showRunnable, (long) delay);
    }

    public final void resetDelay() {
        this.baseDelay = clampDelay(500);
        // A pending show is rescheduled against the same start time.
        if (isWaitingToShow()) {
            scheduleShow();
        }
    }

    @Override
    public final void dismiss() {
        cancelPendingShow(true);
        super.dismiss();
    }

    @Override
    public final boolean isShowing() {
        return isWaitingToShow() || super.isShowing();
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Missing keys read as 0, so the base delay becomes 0 and the next show appears at once.
        this.baseDelay = savedInstanceState.getInt("DelayedProgressDialog.BaseDelay");
        this.startTime = savedInstanceState.getLong("DelayedProgressDialog.TimeStart");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putInt("DelayedProgressDialog.BaseDelay", this.baseDelay);
        bundle.putLong("DelayedProgressDialog.TimeStart", this.startTime);
        return bundle;
    }

    @Override
    public final void show() {
        scheduleShow();
    }

    private final class DelayedShowRunnable implements Runnable {
        final DelayedProgressDialog dialog;

        DelayedShowRunnable(DelayedProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void run() {
            // Passing false keeps startTime; isWaitingToShow turns false only because pendingShow
            // is cleared.
            this.dialog.cancelPendingShow(false);
            DelayedProgressDialog.super.show();
        }
    }
}
