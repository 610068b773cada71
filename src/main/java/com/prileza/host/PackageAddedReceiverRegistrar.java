package com.prileza.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Waits until a package is added, then opens the given activity.
 */
public final class PackageAddedReceiverRegistrar extends BroadcastReceiver {
    private String packageName;
    private Class activityToLaunch;
    private boolean registered;

    void start(Context context, String packageName, Class activityToLaunch) {
        // A repeated start replaces the earlier watch instead of registering the receiver twice.
        stop(context);
        this.packageName = packageName;
        this.activityToLaunch = activityToLaunch;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: URI, and a filter without the scheme matches
        // none of them.
        filter.addDataScheme("package");
        // The application context keeps the registration beyond the calling activity. stop
        // unregisters from the same context.
        context.getApplicationContext().registerReceiver(this, filter);
        registered = true;
    }

    public void stop(Context context) {
        if (registered) {
            registered = false;
            context.getApplicationContext().unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For package:name, the scheme-specific part is the package name.
        if (intent.getData() != null && packageName.equals(intent.getData().getSchemeSpecificPart())) {
            // This is one-shot: the receiver goes once its package arrives.
            stop(context);
            Intent launch = new Intent(context, activityToLaunch);
            // Starting an activity from a receiver context needs NEW_TASK.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
