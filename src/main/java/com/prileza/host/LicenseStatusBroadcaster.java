package com.prileza.host;

import android.content.Intent;

import com.prileza.host.enterprise.EnterpriseHelper;

/**
 * Tells the Host screen about the host status, licence results and the device admin request.
 * Licence results go out as a dialog only while a Host screen is showing (messages 4 and 221);
 * the service keeps them meanwhile and they are sent when the screen comes back.
 */
final class LicenseStatusBroadcaster {
    final HostService service;
    private boolean licenseDialogEnabled = false;
    /**
     * The last status set, which enableLicenseDialog sends again; it is 0 until the first
     * setStatus call.
     */
    private int status = 0;

    LicenseStatusBroadcaster(HostService service) {
        this.service = service;
    }

    private void send(Intent intent) {
        // Only receivers that hold this permission get the broadcasts.
        service.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
    }

    final void setStatus(int status) {
        this.status = status;

        Intent intent = new Intent("com.prileza.host.ACTION_HOST_STATUS");
        intent.putExtra("newHostStatus", status);
        send(intent);
    }

    final boolean isLicenseDialogEnabled() {
        return licenseDialogEnabled;
    }

    /**
     * A Host screen is showing: a licence result or device admin request kept meanwhile is sent
     * now, then the current status.
     */
    final void enableLicenseDialog() {
        licenseDialogEnabled = true;

        // A failure and a success kept meanwhile are both sent, the failure first.
        if (service.licenseFailedFlag) {
            service.licenseFailed(service.licenseFailureReason);
        }
        if (service.licenseSucceeded) {
            service.licenseSuccess();
        }
        if (service.adminPending) {
            // Cleared before the request, so a kept device admin request is sent only once.
            service.adminPending = false;
            requestDeviceAdmin(false);
        }
        // The status goes last, after any dialog broadcasts.
        setStatus(status);
    }

    final void disableLicenseDialog() {
        // Message 221 clears this and message 4 sets it again; nothing here clears the kept
        // results.
        licenseDialogEnabled = false;
    }

    final void sendLicenseDialog() {
        send(new Intent("com.prileza.host.ACTION_LICENSE_DIALOG"));
    }

    final void sendLicenseDialogWithReason(String reason) {
        Intent intent = new Intent("com.prileza.host.ACTION_LICENSE_DIALOG");
        intent.putExtra("reason", reason);
        send(intent);
    }

    /**
     * Asks the Host screen to open the device admin activity, or, as a notification, asks the
     * user to open the Host screen.
     */
    final void requestDeviceAdmin(boolean asNotification) {
        if (asNotification) {
            EnterpriseHelper.showActivationNotification(service);
        }
        else {
            // The notification is withdrawn when the screen is asked directly, so the user is not
            // asked twice.
            EnterpriseHelper.cancelActivationNotification(service);
            send(new Intent("com.prileza.host.ACTION_GET_DEVICE_ADMIN"));
        }
    }
}
