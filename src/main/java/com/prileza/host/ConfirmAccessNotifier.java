/*
 * Tracks at most one pending access-confirmation request, identified by a non-zero session id. The
 * request is shown as a sounding, ongoing, high-priority notification (id 2) that opens the
 * ConfirmAccess activity. requestAccess also schedules a timeout message on the given handler,
 * carrying the session id. handleTimeout compares that id with the pending one and, if they match,
 * clears the request and replies 0 through the AppHost. Each path that ends a request calls
 * clearRequest, which resets the id, removes the notification and sends a permission-guarded
 * cancel broadcast.
 */
package com.prileza.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

import java.lang.reflect.Field;

public final class ConfirmAccessNotifier {
    private Context context;
    /**
     * 0 means no request is pending, so ids passed to requestAccess must be non-zero to be
     * tracked.
     */
    private long sessionId = 0;
    /**
     * One-shot timeout override in seconds for the next request. 0 selects the default of 180 s,
     * and requestAccess resets it to 0 after using it.
     */
    public long customTimeoutSeconds = 0;

    public ConfirmAccessNotifier(Context context) {
        this.context = context;
    }

    public final int requestAccess(long id, String userName, Handler appHandler) {
        // Returns 3 when a new request was started. Returns 2 when one was already pending, in
        // which case nothing is shown or scheduled.
        int status = 2;
        if (this.sessionId == 0) {
            // Removes any leftover notification and sends a cancel broadcast before the new
            // request is posted.
            clearRequest();
            this.sessionId = id;
            this.context.getResources();
            Notification notification = new Notification();
            notification.icon = R.drawable.ic_notification_confirm_access;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.defaults |= Notification.DEFAULT_SOUND;
            Intent intent = new Intent("android.intent.action.MAIN", null);
            intent.setFlags(277086208);
            intent.setClassName(this.context.getPackageName(), ConfirmAccess.class.getName());
            Bundle args = new Bundle();
            args.putString("userName", userName);
            intent.putExtras(args);
            PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.contentIntent = contentIntent;
            notification.setLatestEventInfo(this.context, this.context.getString(R.string.confirmAccess_notification_header), this.context.getString(R.string.confirmAccess_notification_expanded), contentIntent);
            notification.flags |= Notification.FLAG_HIGH_PRIORITY;
            notification.tickerText = this.context.getString(R.string.confirmAccess_notification_expanded);
            if (Build.VERSION.SDK_INT >= 9) {
                try {
                    // The fields are looked up by name, so a missing field is only logged and the
                    // notification is still posted. The full-screen intent reuses the tap intent.
                    Field f = Notification.class.getField("fullScreenIntent");
                    f.set(notification, contentIntent);
                } catch (Exception e) {
                    WLog.v("ConfirmAccess: ", e);
                }
            }
            if (Build.VERSION.SDK_INT >= 16) {
                try {
                    Notification.class.getField("priority").setInt(notification, 1);
                } catch (Exception e) {
                    WLog.v("ConfirmAccess: ", e);
                }
            }
            ((NotificationManager) this.context.getSystemService("notification")).notify(2, notification);
            // Below SDK 9 the activity is also started directly, in addition to the notification.
            if (Build.VERSION.SDK_INT < 9) {
                this.context.startActivity(intent);
            }
            Message timeoutMessage = Message.obtain(null, 37);
            Bundle messageData = new Bundle();
            timeoutMessage.setData(messageData);
            messageData.putLong("sessionId", id);
            // For example, a custom value of 60 gives a 60000 ms delay, and the next request falls
            // back to 180000 ms.
            long timeoutSeconds = this.customTimeoutSeconds != 0 ? this.customTimeoutSeconds : 180;
            this.customTimeoutSeconds = 0;
            appHandler.sendMessageDelayed(timeoutMessage, timeoutSeconds * 1000);
            status = 3;
        }
        return status;
    }

    public final void cancelIfIdle() {
        // Clears only when nothing is pending, so a live request is never dropped here.
        if (this.sessionId == 0) {
            clearRequest();
        }
    }

    public final void sendReplyAndCancel(int response, AppHost appHost) {
        if (appHost != null) {
            // The reply uses the stored session id; clearRequest resets it only afterwards.
            appHost.sendConfirmAccessReply(this.sessionId, response);
        }
        clearRequest();
    }

    public final void cancelForSession(long id) {
        if (this.sessionId == id) {
            clearRequest();
        }
    }

    public final void handleTimeout(Bundle data, AppHost appHost) {
        // A bundle without the key reads as -1, and a timeout from an earlier session carries an
        // old id, so neither one clears the current request.
        if (data != null && data.getLong("sessionId", -1) == this.sessionId) {
            // The id is copied first because clearRequest sets the field to 0 before the reply is
            // sent.
            long sessionIdToCancel = this.sessionId;
            clearRequest();
            if (appHost != null) {
                appHost.sendConfirmAccessReply(sessionIdToCancel, 0);
            }
        }
    }

    public final void clearRequest() {
        this.sessionId = 0;
        ((NotificationManager) this.context.getSystemService("notification")).cancel(2);
        this.context.sendBroadcast(new Intent("com.prileza.host.ACTION_CONFIRM_ACCESS_CANCEL"), "com.netop.host.DYNAMIC_BROADCASTS");
    }
}
