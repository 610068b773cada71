/*
 * Manages the device's GCM registration id in a multi-process preferences file and stores it
 * together with the app versionCode it was obtained under. getRegistrationId returns the stored id
 * unless that id is empty or the versionCode has changed; in either case register gets a new id
 * from GCM and stores it. unregister asks GCM to drop the registration and then stores an empty
 * id.
 */
package com.prileza.host.passivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prileza.utils.common.WLog;

import java.io.IOException;

class GcmRegistrar {

    public static String getRegistrationId(Context context) {

        boolean versionChanged = false;
        final SharedPreferences prefs = getGcmPreferences(context);

        // Integer.MIN_VALUE as the default makes a first run, with no stored version, count as a
        // version change.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            versionChanged = true;
        }

        String registrationId = prefs.getString("registration_id", "");
        // Example: stored version 5 and current version 6 force a new registration even though an
        // id is stored.
        if (registrationId.isEmpty() || versionChanged)
        {
            // If there is no registration ID, the app isn't registered or the version has changed.
            registrationId = register(context);
        }
        // Returns null when registration fails; pollServer and updateProfiles check for null as
        // well as empty.
        return registrationId;
    }

    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        WLog.v("Saving regId " + regId + "on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // The id and the version are committed together, so a later version check compares against
        // the version this id was obtained under.
        editor.commit();
    }

    public static boolean isPlayServicesAvailable(Context context) {

        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
    }

    public static void unregister(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        // Nothing is sent when no id is stored. The stored id is cleared even if the GCM
        // unregister call throws.
        if (!registrationId.isEmpty()) { // device was registered then
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                gcm.unregister();
                WLog.v("Passivity: unregister GCM");
            } catch (IOException ex) {
                WLog.w("Passivity: failed to unregister device :" + ex.getMessage());
            }

            try {
                storeRegistrationId(context, "");
            } catch(Exception ex) {
                WLog.w("Passivity: failed to clear old registration id:" + ex.getMessage());
            }
        }
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode changes with each release, and that change is what triggers
            // re-registration.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static SharedPreferences getGcmPreferences(Context context) {
        // keeps the existing preference file name
        return context.getSharedPreferences("b",
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * GoogleCloudMessaging.register blocks on the network, so callers must run off the main
     * thread, as PassiveHost's IntentService worker does.
     */
    private static String register(Context context) {
        String registrationId = null;
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            registrationId = gcm.register("YOUR_GCM_SENDER_ID");
            // The id is stored only when register returns without an IOException. A failure leaves
            // the preferences untouched, so the next call tries again.
            storeRegistrationId(context, registrationId);
        } catch (IOException ex) {
            WLog.w("Passivity: failed to register device :" + ex.getMessage());
        }
        return registrationId;
    }
}
