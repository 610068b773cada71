package com.prileza.host.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the device-admin box when the admin-granted broadcast arrives.
 */
final class DynamicBroadcastReceiver extends BroadcastReceiver {

    final ProgramOptionsSettings settings;

    DynamicBroadcastReceiver(ProgramOptionsSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Whatever the intent, the box is re-read; the receiver's filter decides what arrives.
        settings.updateDeviceAdminPreference();
    }
}
