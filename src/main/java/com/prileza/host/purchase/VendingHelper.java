package com.prileza.host.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Messenger;

import com.android.vending.billing.InAppBillingService;
import com.prileza.host.license.AboutActions;
import com.prileza.host.license.MarketLicenseChecker;
import com.prileza.utils.common.WLog;

import de.greenrobot.event.EventBus;

/**
 * In-app purchase of the licence through Google Play billing, driven by Host. Posts
 * VendingInitEvent once billing is set up and VendingFailureEvent when a step fails; a bought
 * item is confirmed to the service through the messenger.
 */
public final class VendingHelper {

    private final Activity activity;
    private final Messenger messenger;
    private InAppBillingService billing;
    private boolean started;
    private boolean ready;
    private boolean purchasing;
    private boolean released;
    private VendingInitEvent lastInit;
    private Object pendingEvent;

    public VendingHelper(Activity activity, Messenger messenger) {
        this.activity = activity;
        this.messenger = messenger;
    }

    public static String getDefaultProductId() {
        return "host_license";
    }

    public static void markTrialShown() {
        AboutActions.markTrialNoticeShown();
    }

    /** Sets up billing and posts the VendingInitEvent, or a failure of phase 1 (host start) or 2 (purchase). */
    public void startInit(boolean newTrial) {
        WLog.v("VendingHelper: start init" + (newTrial ? ", new trial" : ""));
        started = true;
        billing = new InAppBillingService(activity);
        // Billing API version 3 is used in every call.
        int response = billing.isBillingSupported(3, "inapp");
        ready = response == InAppBillingService.RESULT_OK;
        if (!ready) {
            // Phase 2 only when prepareForPurchase came before init; otherwise phase 1.
            fail(purchasing ? 2 : 1, response, "VendingHelper: billing setup failed", null);
        } else {
            lastInit = new VendingInitEvent(billing.isBillingSupported(3, "subs") == InAppBillingService.RESULT_OK,
                    true, purchasing, billing.isOwned(getDefaultProductId()));
            // Sticky, so a subscriber that registers later still receives the last init.
            EventBus.getDefault().postSticky(lastInit);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isReady() {
        // After release this is false even when billing was set up.
        return ready && !released;
    }

    /** The init event was handled: the purchase asked for is now under way. */
    public void markInitDone() {
        purchasing = false;
    }

    public void prepareForPurchase() {
        purchasing = true;
        // An earlier failure's retry must not be reused for this purchase.
        pendingEvent = null;
    }

    public void startPurchase(Activity activity) {
        // Must come after startInit, which sets up billing.
        Bundle buy = billing.getBuyIntent(3, getDefaultProductId(), "inapp");
        int response = buy.getInt("RESPONSE_CODE");
        if (response != InAppBillingService.RESULT_OK) {
            fail(3, response, "VendingHelper: purchase refused", lastInit);
            return;
        }
        try {
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Request code 42 must match the one handleActivityResult accepts.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), 42, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A buy intent that cannot be sent is reported with code 6.
            fail(3, 6, "VendingHelper: purchase not started", lastInit);
        }
    }

    /** The store's answer to the purchase (request 42): a bought item is confirmed to the service. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 42) {
            // Returns false for other requests so the caller can still handle them.
            return false;
        }
        // A missing result intent gives code -1002; a missing extra gives 0.
        int response = (data == null) ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode == Activity.RESULT_OK && response == InAppBillingService.RESULT_OK
                && billing.isOwned(getDefaultProductId())) {
            MarketLicenseChecker.confirmPurchase(messenger);
        } else {
            // A cancel by the user is reported with -1005 in place of the store's code.
            fail(3, resultCode == Activity.RESULT_CANCELED ? -1005 : response, "VendingHelper: purchase failed", lastInit);
        }
        return true;
    }

    public void release() {
        released = true;
    }

    /** Kept over a configuration change while billing is set up, so a purchase result still finds it. */
    public boolean canRetain() {
        return started && !released;
    }

    /** The event that retries the step that failed last, or null. */
    public Object getPendingEvent() {
        return pendingEvent;
    }

    private void fail(int phase, int code, String message, VendingInitEvent retry) {
        VendingFailureEvent event = new VendingFailureEvent(phase, code, message, retry);
        // Failures after release are marked cancelled but still posted.
        event.cancelled = released;
        // Null for a setup failure, so there is then nothing to retry.
        pendingEvent = retry;
        EventBus.getDefault().post(event);
    }
}
