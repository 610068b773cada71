// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not
// available here). This stand-in plays the Play services app as well: services count as available
// unless the device's package manager lists the Play services package (com.google.android.gms) as
// disabled, which gives SERVICE_DISABLED; its error dialog leads to that package's settings.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
    static final String PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            if (!context.getPackageManager().getApplicationInfo(PACKAGE, 0).enabled) {
                return ConnectionResult.SERVICE_DISABLED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed as a package: this stand-in provides the services
        }
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int status) {
        return status == 1 || status == 2 || status == ConnectionResult.SERVICE_DISABLED || status == 9;
    }

    public static String getErrorString(int status) {
        switch (status) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case 1:
                return "SERVICE_MISSING";
            case 2:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED:
                return "SERVICE_DISABLED";
            case 9:
                return "SERVICE_INVALID";
            default:
                return "UNKNOWN_ERROR_CODE";
        }
    }

    /**
     * Null for SUCCESS or an error the user cannot resolve; otherwise a dialog whose button opens
     * the Play services package settings for result requestCode.
     */
    public static Dialog getErrorDialog(int status, final Activity activity, final int requestCode) {
        if (!isUserRecoverableError(status)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + getErrorString(status))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every recoverable status opens this package's settings here; for a
                        // missing or outdated Play services app, the library's dialog leads to the
                        // Play Store instead.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + PACKAGE));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .create();
    }
}
