/*
 * Reacts to the device admin being enabled: it clears the activation notification, starts
 * HostService with a flag marking the admin-enable event, and broadcasts
 * EnterpriseHelper.grantedAction.
 */
package com.prileza.host.enterprise;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.prileza.host.HostService;
import com.prileza.utils.common.WLog;

public class HostDeviceAdminReceiver extends DeviceAdminReceiver
{
    @Override
    public void onEnabled(Context context, Intent intent)
    {
        EnterpriseHelper.cancelActivationNotification(context);

        WLog.v("HostDeviceAdminReceiver: Device admin enabled");

        Intent newIntent = new Intent(context, HostService.class);
        newIntent.putExtra("com.prileza.host.OnAdminEnableEvent", true);
        context.startService(newIntent);

        Intent interProcessIntent = new Intent(EnterpriseHelper.grantedAction);
        // Only receivers that hold the named permission get this broadcast.
        context.sendBroadcast(interProcessIntent, "com.netop.host.DYNAMIC_BROADCASTS");
    }
}
