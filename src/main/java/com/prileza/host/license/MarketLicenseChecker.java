package com.prileza.host.license;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.vending.licensing.LicensingService;
import com.netop.host.v10.R;
import com.prileza.host.Host;
import com.prileza.host.HostConfig;
import com.prileza.host.purchase.VendingHelper;
import com.prileza.utils.common.WLog;

import java.util.Random;

/**
 * Asks the Google Play licensing server whether this install is licensed and replies to the
 * HostService messenger (message 41) with the bundle that LicenseStatusNotifier.handleMarketResult
 * reads; it takes the flags in the order ok, trial, myCloud, invalid.
 */
public final class MarketLicenseChecker {

    /** From HostService; a start in the background only posts the notification that opens the check in Host. */
    public static void check(Context context, Messenger messenger, boolean hasMyCloudProfiles, boolean fromNotify) {
        if (fromNotify) {
            Host.startMarketLicenseCheck(context, false, true);
        } else {
            // The product id is always the default one here.
            reply(messenger, askServer(context, VendingHelper.getDefaultProductId(), hasMyCloudProfiles));
        }
    }

    /** From Host, which also sets up billing to find a bought licence. */
    public static void startCheck(Context context, String productId, Messenger messenger) {
        HostConfig.getInstance();
        reply(messenger, askServer(context, productId, HostConfig.hasMyCloudDomains()));
    }

    /** Billing has the licence item owned: the licence is bought. */
    public static void confirmPurchase(Messenger messenger) {
        Bundle data = new Bundle();
        // Only this flag is set; the reader gets no trial, myCloud or option flags.
        data.putBoolean("marketLicenseOk", true);
        reply(messenger, data);
    }

    private static Bundle askServer(Context context, String productId, boolean hasMyCloudProfiles) {
        // A fresh random nonce for each request.
        int response = new LicensingService().checkLicense(new Random().nextLong(), context.getPackageName(), productId);
        WLog.v("MarketLicenseChecker: server answered " + response);

        // Not licensed and no myCloud profiles: the install gets its one trial.
        if (response == LicensingService.NOT_LICENSED && !hasMyCloudProfiles) {
            AboutActions.startTrial();
        } else {
            // Any other answer only re-reads the trial that may already exist.
            AboutActions.refresh();
        }
        // Also true for a notice that was due earlier and never shown.
        if (AboutActions.hasTrialNotice()) {
            Host.showTrialNotification(context);
        }

        Bundle data = new Bundle();
        data.putBoolean("marketLicenseOk", response == LicensingService.LICENSED);
        data.putBoolean("marketLicenseTryTrial", AboutActions.getTrialState() == 1);
        data.putBoolean("marketLicenseMyCloud", hasMyCloudProfiles);
        data.putBoolean("marketLicenseInvalid", true);
        data.putString("marketLicenseErrorText", context.getString(R.string.market_failed_text_fmt, Integer.valueOf(response)));
        // Refused: the user may buy the licence; any other answer is a failed check, to retry.
        data.putBoolean(response == LicensingService.NOT_LICENSED ? "licenseOptionPurchase" : "licenseOptionRetry", true);
        return data;
    }

    private static void reply(Messenger messenger, Bundle data) {
        Message msg = Message.obtain(null, 41);
        msg.setData(data);
        try {
            // If the service is gone, the reply is only logged and is lost.
            messenger.send(msg);
        } catch (RemoteException e) {
            WLog.v("MarketLicenseChecker: link dead", e);
        }
    }
}
