/*
 * Derives feature switches and limits from brand resources. A boolean resource turns cloud
 * subscription on, and the brand company-name string is compared case-insensitively with one fixed
 * name. Cloud access, remote access, push permission and the session limit all follow the
 * cloud-subscription resource alone. Subscription availability also accepts the fixed company
 * name. isPushNotificationEnabled reads the application context and a config file once, then
 * caches its answer in a static field.
 */
package com.prileza.host;

import android.content.Context;

import com.netop.host.v10.R;
import com.prileza.app.CurrentApplication;
import com.prileza.utils.IdentityUtils;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

import java.io.File;

public final class Branding {
    /**
     * Stays null until the first isPushNotificationEnabled call. After that the file is never
     * checked again, so creating or deleting it has no effect until the process restarts.
     */
    private static Boolean cachedPushEnabled = null;

    private static boolean isNetopCompany(Context context) {
        return "Netop".equalsIgnoreCase(context.getString(R.string.brand_company_name));
    }

    public static boolean acceptsCloudSubscription(Context context) {
        return context.getResources().getBoolean(R.bool.brand_accept_cloud_subscription);
    }

    public static boolean isSubscriptionAvailable(Context context) {
        return acceptsCloudSubscription(context) || isNetopCompany(context);
    }

    public static boolean isSubscriptionActive(Context context) {
        // With cloud subscription on, the answer comes from IdentityUtils.isHostActive; otherwise
        // it is true only for the fixed company name.
        if (isSubscriptionAvailable(context)) {
            if (acceptsCloudSubscription(context)) {
                return IdentityUtils.isHostActive();
            }
            if (isNetopCompany(context)) {
                return true;
            }
        }
        return false;
    }

    public static boolean allowsCloudAccess(Context context) {
        return acceptsCloudSubscription(context);
    }

    public static boolean allowsRemoteAccess(Context context) {
        return acceptsCloudSubscription(context);
    }

    public static boolean allowsPushNotifications(Context context) {
        return acceptsCloudSubscription(context);
    }

    /**
     * Returns true when push is allowed and the exp.no-passivity file is
     * absent. The result is computed once and cached.
     */
    public static boolean isPushNotificationEnabled() {
        if (cachedPushEnabled == null) {
            Context appContext = CurrentApplication.getAppContext();
            boolean allowsPush = acceptsCloudSubscription(appContext);
            // The file lives under the config path from AppDirs. If it exists, push is switched
            // off even when the brand allows push.
            boolean passivityDisabled = new File(AppDirs.getSdcardConfigPath("exp.no-passivity")).exists();
            cachedPushEnabled = Boolean.valueOf(allowsPush && !passivityDisabled);
            // Logs only in the case where the brand allows push but the file turned it off.
            if (!cachedPushEnabled.booleanValue() && allowsPush) {
                WLog.v("Branding: push notifications disabled by exp.no-passivity");
            }
        }
        return cachedPushEnabled.booleanValue();
    }

    public static int getMaxSessions(Context context) {
        // The limit depends only on the cloud-subscription resource, and getDefaultSessionLimit
        // returns this same value.
        return acceptsCloudSubscription(context) ? 1970 : 6502;
    }

    public static int getDefaultSessionLimit(Context context) {
        return getMaxSessions(context);
    }

    public static String formatWithCompanyName(Context context, int formatResId) {
        // The company name is passed as the format's first argument. For example, a resource "%1$s
        // Host" yields that name followed by " Host".
        return context.getString(formatResId, new Object[]{context.getString(R.string.brand_company_name)});
    }

    public static String formatWithProductName(Context context, int formatResId) {
        return context.getString(formatResId, new Object[]{context.getString(R.string.brand_product_name)});
    }

    public static boolean isUnbranded(Context context) {
        isNetopCompany(context);
        return false;
    }
}
