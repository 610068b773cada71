/*
 * Shows the access-password prompt in one of two ways: it posts a failure notification whose tap
 * opens the AccessPassword activity, or it opens that activity directly. It also sends a cancel
 * broadcast, under a permission, to signal that the prompt is over. A pending status set through
 * setPendingStatus decides whether setPendingStatus and cancelPending send that broadcast.
 * applyPasswordResult hands the entered values to the AppHost and then sends the broadcast
 * unconditionally. The notification id 12343 is shared by the post in showAccessPasswordPrompt and
 * by cancelNotification.
 */
package com.prileza.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netop.host.v10.R;

public final class AccessPasswordNotifier {
    private Context context;
    /**
     * Zero means nothing is pending; any other value makes broadcastCancelIfPending send the
     * cancel broadcast.
     */
    private int pendingStatus;

    public AccessPasswordNotifier(Context context) {
        this.context = context;
    }

    private void broadcastCancelIfPending() {
        if (this.pendingStatus != 0) {
            broadcastCancel();
        }
    }

    private void broadcastCancel() {
        Intent intent = new Intent("com.prileza.host.ACTION_ACCESS_PASSWORD_CANCEL");
        // Only receivers that hold the named permission get this broadcast.
        this.context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
    }

    public final void cancelNotification() {
        ((NotificationManager) this.context.getSystemService("notification")).cancel(12343);
    }

    public final void setPendingStatus(int pendingStatus) {
        this.pendingStatus = pendingStatus;
        // The broadcast is sent on every non-zero set, including a repeat of the same value.
        broadcastCancelIfPending();
    }

    public final void showAccessPasswordPrompt(boolean showNotification) {
        NotificationManager notificationManager;
        Intent accessPasswordIntent = new Intent(this.context, AccessPassword.class);
        accessPasswordIntent.addFlags(276824064);
        if (showNotification) {
            notificationManager = (NotificationManager) this.context.getSystemService("notification");
            Notification notification = new Notification(R.drawable.ic_notification_service_error, this.context.getString(R.string.accesspass_failed), System.currentTimeMillis());
            // Auto-cancel is or-ed in so the flags already on the notification are kept.
            notification.flags = Notification.FLAG_AUTO_CANCEL | notification.flags;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0, so a tap
            // delivers this intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, accessPasswordIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setLatestEventInfo(this.context, this.context.getString(R.string.brand_product_name), this.context.getString(R.string.accesspass_failed), pendingIntent);
            notificationManager.notify(12343, notification);
            return;
        }
        // Any earlier failure notification is removed before the prompt is opened directly.
        cancelNotification();
        this.context.startActivity(accessPasswordIntent);
    }

    public final boolean applyPasswordResult(Bundle passwordBundle, AppHost appHost) {
        // A null bundle or missing keys give an empty password and true for both flags. For
        // example, a bundle holding only newPassword "x" stores ("x", true, true).
        String newPassword = passwordBundle == null ? null : passwordBundle.getString("newPassword");
        boolean promptNextTime = passwordBundle == null || passwordBundle.getBoolean("promptNextTime", true);
        boolean confirmAccess = passwordBundle == null || passwordBundle.getBoolean("confirmAccess", true);
        if (appHost != null) {
            if (newPassword == null) {
                newPassword = "";
            }
            appHost.storePasswordPromptResult(newPassword, promptNextTime, confirmAccess);
        }
        broadcastCancel();
        return true;
    }

    public final void cancelPending() {
        broadcastCancelIfPending();
    }
}
