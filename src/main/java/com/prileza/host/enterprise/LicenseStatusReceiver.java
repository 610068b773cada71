/*
 * Receives the licence status broadcast for EnterpriseHelper. On it, the receiver unregisters
 * itself, clears the helper's receiver field and passes success or a failure message to
 * HostService, removing the device admin after any non-zero error code.
 */
package com.prileza.host.enterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.prileza.host.HostService;
import com.prileza.utils.common.WLog;

final class LicenseStatusReceiver extends BroadcastReceiver
{
    final EnterpriseHelper owner;
    final HostService service;

    private Context serviceContext;
    private HostService hostService;

    LicenseStatusReceiver(EnterpriseHelper owner, HostService participant)
    {
        this.owner = owner;
        service = participant;
        serviceContext = participant;
        hostService = participant;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        WLog.v(EnterpriseHelper.logTag + "License status broadcast received: " + intent.getAction());
        // Runs for any delivered action, before the action check.
        EnterpriseHelper.cancelLicenseNotification(context);

        if ("edm.intent.action.license.status".equals(intent.getAction())) {
            // Unregistering itself means each registration handles a single status result.
            serviceContext.unregisterReceiver(this);
            owner.licenseReceiver = null;

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String status = bundle.getString("edm.intent.extra.license.status");
                status = status == null ? "error" : status;

                // A missing code reads as 9999 and goes down the failure path.
                int errorCode = bundle.getInt("edm.intent.extra.license.errorcode", 9999);
                WLog.i(EnterpriseHelper.logTag + "License status: " + status + ", code: " + errorCode);

                // Code 0 with a status other than success takes neither branch.
                if (errorCode == 0 && status.equals("success")) {
                    hostService.licenseSuccess();
                } else if (errorCode != 0) {
                    // Code 601 skips the failure report but still removes the admin.
                    if (errorCode != 601) {
                        hostService.licenseFailed(EnterpriseHelper.licenseErrorMessage(errorCode));
                    }
                    EnterpriseHelper.getInstance(context).removeAdmin();
                }

                // Runs after either outcome, and only when the service reports it is idle.
                if (hostService.isIdle()) {
                    hostService.doStartWithDeviceAdmin(false, false);
                }
            }
        }
    }
}
