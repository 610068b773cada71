package com.prileza.host.license;

import android.content.Context;
import android.content.SharedPreferences;

import com.prileza.app.CurrentApplication;

/**
 * The host's trial, kept by the app itself: it starts once per install when the market licence
 * check refuses, runs TRIAL_DAYS days counted against the clock, and ends for good when the host
 * turns to web connect (apply). Trial states: 0 none, 1 running, 2 expired.
 */
public final class AboutActions {

    /**
     * 86,400,000 ms. It is long so that TRIAL_DAYS * DAY, 2,592,000,000 ms, does not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int TRIAL_DAYS = 30;

    private static int trialState;
    private static int daysRemaining;
    private static boolean trialNotice;

    private static SharedPreferences prefs() {
        return CurrentApplication.getAppContext().getSharedPreferences("trial", Context.MODE_PRIVATE);
    }

    /** Re-reads the trial's record against the clock. */
    public static void refresh() {
        SharedPreferences prefs = prefs();
        long start = prefs.getLong("start", 0);
        // The latest time seen counts, so turning the clock back gives no days back.
        long seen = Math.max(System.currentTimeMillis(), prefs.getLong("seen", start));
        // Stored even with no trial, so a trial started later is still measured against the latest
        // time seen.
        prefs.edit().putLong("seen", seen).commit();
        long left = start + TRIAL_DAYS * DAY - seen;

        // No start recorded, or ended by apply, means no trial, whatever the clock says.
        if (start == 0 || prefs.getBoolean("ended", false)) {
            trialState = 0;
        } else {
            trialState = (left > 0) ? 1 : 2;
        }
        // Rounded up: 1 ms left gives 1 day, exactly one DAY gives 1, and one DAY plus 1 ms gives
        // 2.
        daysRemaining = (trialState == 1) ? (int) ((left + DAY - 1) / DAY) : 0;
        trialNotice = (trialState == 1) && !prefs.getBoolean("noticeShown", false);
    }

    /** Starts the trial if this install never had one; its notice is then due. */
    public static void startTrial() {
        SharedPreferences prefs = prefs();
        // Only the first start counts, so a second refusal cannot restart the trial.
        if (prefs.getLong("start", 0) == 0) {
            prefs.edit().putLong("start", System.currentTimeMillis()).commit();
        }
        refresh();
    }

    /** Ends the trial for good: the host now uses web connect. */
    public static void apply() {
        prefs().edit().putBoolean("ended", true).commit();
        refresh();
    }

    public static int getTrialState() {
        return trialState;
    }

    public static int getDaysRemaining() {
        return daysRemaining;
    }

    /** True while a running trial's notice has not been shown yet. */
    public static boolean hasTrialNotice() {
        return trialNotice;
    }

    public static void markTrialNoticeShown() {
        prefs().edit().putBoolean("noticeShown", true).commit();
        trialNotice = false;
    }
}
