/*
 * Wraps the platform's enterprise device-management, licence and device-policy APIs in a lazily
 * created singleton. Its constructor probes, in order, the OS level, the enterprise classes, the
 * enterprise SDK version and the licence manager, and marks MDM available only if every probe
 * passes. Static helpers post and cancel two notifications, one for the licence and one for
 * device-admin activation, and build the intent that asks the user to add the admin receiver.
 * While MDM is available, registerLicenseReceiver attaches a LicenseStatusReceiver to the host
 * service, which reports the licence outcome back.
 */
package com.prileza.host.enterprise;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.netop.host.v10.R;
import com.prileza.host.AppHost;
import com.prileza.host.Host;
import com.prileza.host.HostApplication;
import com.prileza.host.HostService;
import com.prileza.utils.common.WLog;

public final class EnterpriseHelper {

    /**
     * Action of the broadcast that HostDeviceAdminReceiver.onEnabled sends once the device admin
     * is enabled.
     */
    public static String grantedAction = "com.prileza.host.ACTION_DEVICE_ADMIN_GRANTED";
    /**
     * Separate IDs let the licence and activation notifications be posted and cancelled
     * independently; posting again with the same ID replaces the earlier one.
     */
    private static final int LICENSE_NOTIFICATION_ID = 3212;
    private static final int EDM_NOTIFICATION_ID = 122356;

    /**
     * All three stay null before a successful probe and after disable(); the methods that use them
     * check mdmAvailable or null first.
     */
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;
    private EnterpriseDeviceManager enterpriseManager;

    private boolean mdmAvailable = false;
    /**
     * Starts true, is lowered when the SDK version is below 4 or cannot be read, and is forced
     * false by disable().
     */
    private boolean sdk4Supported = true;
    /**
     * True when the SDK version is at most 5 or cannot be read; disable() forces it false.
     */
    private boolean sdkUpTo5 = false;

    /**
     * Built on the first getInstance call and reused afterwards, so only that first Context
     * reaches the constructor.
     */
    private static EnterpriseHelper instance;

    /**
     * Set only between registerLicenseReceiver and unregistration; LicenseStatusReceiver clears it
     * itself after the status broadcast.
     */
    BroadcastReceiver licenseReceiver;

    static String logTag = "AdminConfiguration: ";

    /**
     * Returns the cached instance, so every Context argument after the first is ignored.
     */
    public static EnterpriseHelper getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        instance = new EnterpriseHelper(context);
        return instance;
    }

    /**
     * Shows the license notification when requested, otherwise activates the enterprise license.
     */
    public static boolean checkLicense(Context context, boolean needsLicenseActivation) {

        // On this path the method returns true at once and the licence API is never touched.
        if (needsLicenseActivation) {
            Intent intent = new Intent(context, Host.class);
            // NEW_TASK lets the activity start from a non-activity context; EXCLUDE_FROM_RECENTS
            // keeps the task out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.ic_notification_service_error,
                    context.getString(R.string.license_notification), System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // FLAG_CANCEL_CURRENT discards any existing matching PendingIntent before this one is
            // created.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setLatestEventInfo(context, context.getString(R.string.brand_product_name),
                    context.getString(R.string.license_notification), pendingIntent);
            notificationService.notify(LICENSE_NOTIFICATION_ID, notification);

            return true;
        }

        // Missing enterprise licence classes show up at run time as a LinkageError, not a checked
        // exception, so it is caught here and reported as false.
        try {
            EnterpriseLicenseManager licenseManager = EnterpriseLicenseManager.getInstance(context);
            if (licenseManager == null) {
                return false;
            }

            // The result is whatever AppHost.checkConnectionMode returns for the licence manager,
            // a fixed string constant and the default connection flags resource.
            return AppHost.checkConnectionMode(licenseManager,
                    "Y0TV2D47QG1GFZ3ZUQPEYHVH6U3MCYVZVPQ109FXUVYR7YU225V8H9Q4CTCBZY5H8WRXUN7K9KGUXE3HVCV67PDNR8WG780FN028QQS30H26NT9V02QATYGNVM242ME9HXCGSD0WGKT7FTYHE7HPHFP3UPE03E0BXQN8Z9F52XDDZYXS9G79SFRC2BR6XV9Z89W2BB2SA8GXKVH792E3RK17W7DSHDFFA3EXYASZ3NUA726XADVY0UQUMH5B263KRFD2QPSQGGS5RZ1QURXCMQE08YVSC6STPRTVTR2UFXQRM1Z0Y85903F68QMAGE6KFPSC3NE8PA7H1YV1EWUH5MV8U6CMUHP66261W00UEMB8BSC0KRQ7K6VX18KWPYY9MUAQKX5510HQFTEDYZ01RTMH2CUP6TSRDUZE3V36M762XSHRF0ZHSGMTNW4W4QHAGAB127AA2KEXUR33Q530D90DQH2MNPZMCKZXHNMSV31Q1KH72D4XYWWWSMHK645XSXF0Y7F1CWGFKZGEASAW8KDWY7324YH5W33SA6QRVCMFBHBN9E9XWAEUYB9WA3QU2WWPN8TB", context.getString(R.string.default_connection_flags));

        } catch (LinkageError e) {
            WLog.v(logTag + "License API not found, ex:" + e.getMessage());
            return false;
        }
    }

    public static Intent createAddAdminIntent(Context context, String reason) {
        ComponentName component = new ComponentName(context, HostDeviceAdminReceiver.class);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, reason);
        return intent;
    }

    /**
     * Maps a licence error code to a localised string and formats the brand company name into it;
     * for example 501 selects the network-disconnected string. A code that is not listed, such as
     * the 9999 that LicenseStatusReceiver uses when the extra is missing, matches no case, so msg
     * keeps its initial value.
     */
    public static String licenseErrorMessage(int errorCode) {
        String msg = "";
        Context context = HostApplication.getAppContext();

        switch (errorCode) {
            case 101:
                msg = context.getString(R.string.license_error_null_params);
                break;
            case 102:
                msg = context.getString(R.string.license_error_unknown);
                break;
            case 201:
                msg = context.getString(R.string.license_error_invalid);
                break;
            case 202:
                msg = context.getString(R.string.license_error_registration);
                break;
            case 203:
                msg = context.getString(R.string.license_error_terminated);
                break;
            case 301:
                msg = context.getString(R.string.license_error_internal);
                break;
            case 401:
                msg = context.getString(R.string.license_error_internal_server);
                break;
            case 501:
                msg = context.getString(R.string.license_error_network_disconected);
                break;
            case 502:
                msg = context.getString(R.string.license_error_network_general);
                break;
        }

        msg = String.format(msg, context.getString(R.string.brand_company_name));
        return msg;
    }

    public static boolean hasRemoteControlPermission(Context context) {
        return context.getPackageManager().checkPermission("android.permission.sec.MDM_REMOTE_CONTROL", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMdmEnabled(Context context) {
        return getInstance(context).mdmAvailable;
    }

    public static void cancelLicenseNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(LICENSE_NOTIFICATION_ID);
    }

    /**
     * Each probe that fails calls disable() and returns, so mdmAvailable is set only after every
     * step succeeds.
     */
    private EnterpriseHelper(Context context) {
        // Below API 17 the enterprise APIs are not touched at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            disable();
            return;
        }

        // Missing enterprise classes raise LinkageError when first used, so constructing the
        // manager doubles as the check that they exist.
        try {
            enterpriseManager = new EnterpriseDeviceManager(context);
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(context, HostDeviceAdminReceiver.class);

        } catch (LinkageError e) {
            WLog.v("AdminConfiguration: no enterprise administration");
            disable();
            return;
        }

        // Version 4 or later sets sdk4Supported; if the version call itself is missing, the flag
        // falls back to false.
        try {
            if (enterpriseManager != null) {
                WLog.i("AdminConfiguration: MDM API" + enterpriseManager.getEnterpriseSdkVer().toString() + "("
                        + enterpriseManager.getEnterpriseSdkVer().ordinal() + ")");
                sdk4Supported = enterpriseManager.getEnterpriseSdkVer().compareTo(EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4) >= 0;
            }
        } catch (LinkageError e) {
            WLog.v("AdminConfiguration: failed to get version");
            sdk4Supported = false;
        }

        // A separate try keeps a failure here from undoing sdk4Supported; an unreadable version
        // leaves sdkUpTo5 true.
        try {
            if (enterpriseManager != null)
                sdkUpTo5 = enterpriseManager.getEnterpriseSdkVer().compareTo(EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5) <= 0;
        } catch (LinkageError e) {
            WLog.v("AdminConfiguration: failed to get version 5");
            sdkUpTo5 = true;
        }

        // The licence manager is fetched only to prove it exists; a null result or a missing class
        // disables everything, including the version flags set above.
        try {
            EnterpriseLicenseManager licenseManager = EnterpriseLicenseManager.getInstance(context);
            if (licenseManager == null) {
                disable();
                return;
            }
        } catch (LinkageError e) {
            WLog.v("AdminConfiguration: License API not found, ex:" + e.getMessage());
            disable();
            return;
        }

        mdmAvailable = true;
    }

    /**
     * Resets every field to the unavailable state, so isAdminActive then returns false and
     * removeAdmin skips its call.
     */
    private void disable() {
        enterpriseManager = null;
        devicePolicyManager = null;
        adminComponent = null;
        mdmAvailable = false;
        sdk4Supported = false;
        sdkUpTo5 = false;
    }

    /**
     * Built the same way as the licence notification in checkLicense, but with its own ID and
     * text, and its launch intent carries from_notification = true.
     */
    public static void showActivationNotification(Context context) {
        Intent intent = new Intent(context, Host.class);
        intent.putExtra("from_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_notification_service_error,
                context.getString(R.string.edm_notification_activate), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, context.getString(R.string.brand_product_name),
                context.getString(R.string.edm_notification_activate), pendingIntent);
        notificationService.notify(EDM_NOTIFICATION_ID, notification);
    }

    public static void cancelActivationNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(EDM_NOTIFICATION_ID);
    }

    /**
     * Unregistering first keeps at most one receiver registered across repeated calls; when MDM is
     * unavailable nothing is registered and licenseReceiver stays null.
     */
    public final void registerLicenseReceiver(HostService hostService) {
        unregisterLicenseReceiver(hostService);

        if (mdmAvailable) {
            licenseReceiver = new LicenseStatusReceiver(this, hostService);
            // Registered on the service context, the same one the receiver and cancelActivation
            // later unregister from.
            hostService.registerReceiver(licenseReceiver, new IntentFilter("edm.intent.action.license.status"));
        }
    }

    public final boolean getSdk4Supported() {
        return sdk4Supported;
    }

    public final boolean getSdkUpTo5() {
        return sdkUpTo5;
    }

    /** True when MDM is available and the admin is active while the remote-control permission is not granted. */
    public final boolean isAdminActiveWithPermission(Context context) {
        // mdmAvailable is checked first and is true only while enterpriseManager is set, so the
        // short-circuit never calls isAdminActive on null.
        return mdmAvailable && !hasRemoteControlPermission(context) && enterpriseManager.isAdminActive(adminComponent);
    }

    public final boolean needsAdminActivation() {
        return mdmAvailable && !enterpriseManager.isAdminActive(adminComponent);
    }

    /**
     * Needs the Context the receiver was registered on; clearing the field makes a second call do
     * nothing.
     */
    public final void unregisterLicenseReceiver(Context context) {
        if (licenseReceiver != null) {
            context.unregisterReceiver(licenseReceiver);
            licenseReceiver = null;
        }
    }

    /** Drops the licence receiver when no licence result is coming. */
    public final void cancelActivation() {
        if (licenseReceiver != null) {
            // Uses the service stored in the receiver, which is the context
            // registerLicenseReceiver registered it on.
            unregisterLicenseReceiver(((LicenseStatusReceiver) licenseReceiver).service);
        }
    }

    /** The device-admin request is on screen now: its notification is no longer needed. */
    public static void refreshDeviceAdmin(Context context) {
        cancelActivationNotification(context);
    }

    /** The host screen is open: the licence notification that leads to it is done. */
    public static void applyEnterprisePolicy(Context context) {
        cancelLicenseNotification(context);
    }

    /** The device-admin step is over: clears both of its notifications. */
    public static void resetState(Context context) {
        cancelActivationNotification(context);
        cancelLicenseNotification(context);
    }

    public final boolean isAdminActive() {
        return enterpriseManager != null && enterpriseManager.isAdminActive(adminComponent);
    }

    public final void removeAdmin() {
        // Skipped after disable(); LicenseStatusReceiver calls this after a failed licence result.
        if (devicePolicyManager != null) {
            devicePolicyManager.removeActiveAdmin(adminComponent);
        }
    }
}
