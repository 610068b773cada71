/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms:play-services-gcm),
 * which is not available here. Only the members the app calls. register gives a registration id
 * made for this install and keeps it until unregister forgets it; pushes never come from here: they
 * arrive only as the com.google.android.c2dm.intent.RECEIVE broadcast a try or test sends, as the
 * Play services app would.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    private static final String PREFS = "gms.gcm.registrations";
    private static final String KEY_ID = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context);
    }

    private SharedPreferences prefs()
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the registration id of this install, making one on the first call.
     */
    public String register(String... senderIds) throws IOException
    {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String id = prefs().getString(KEY_ID, null);
        // No network is used here and no IOException is thrown; the library's register asks the
        // GCM server and throws IOException when it can't reach it.
        if (id == null) {
            id = "APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    public void unregister() throws IOException
    {
        prefs().edit().remove(KEY_ID).commit();
    }
}
