/*
 * Keeps the host's incoming text messages, broadcasts each one, and posts a notification with an
 * unread count. The constructor loads the saved messages from MessageStore and counts all of them
 * as unread. pause and resume switch the suppressed flag. While suppressed, new messages are kept
 * in memory and broadcast, but they are neither notified nor saved. pause and clearAll both cancel
 * the notification, broadcast the full history and delete the saved file; clearAll also empties
 * the list.
 */
package com.prileza.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netop.host.v10.R;

import java.util.List;
import java.util.Vector;

public final class MessageNotifier {
    /**
     * The number shown on the notification. Both pause and clearAll reset it to 0.
     */
    private int unreadCount;
    private Context context;
    private MessageStore store;
    private List messages;
    /**
     * True between pause and resume. While true, addMessage neither notifies nor saves.
     */
    private boolean suppressed;

    public MessageNotifier(Context context) {
        this.messages = new Vector();
        this.unreadCount = 0;
        this.suppressed = false;
        this.context = null;
        this.store = new MessageStore();
        this.context = context;
        // Replaces the empty Vector made above with the saved list, which is empty when no file
        // exists or it cannot be read.
        this.messages = MessageStore.loadAll();
        this.unreadCount = this.messages.size();
    }

    private void broadcastHistory() {
        // Both arrays are filled in list order, so texts[i] and timestamps[i] always describe the
        // same message.
        String[] texts = new String[this.messages.size()];
        long[] timestamps = new long[this.messages.size()];

        int index = 0;
        for (Object messageObj : this.messages) {
            MessageRecord message = (MessageRecord) messageObj;
            texts[index] = message.getText();
            timestamps[index] = message.getTimestamp();
            index++;
        }

        Bundle extras = new Bundle();
        extras.putLongArray("timeStamps", timestamps);
        extras.putStringArray("messageTexts", texts);

        Intent intent = new Intent("com.prileza.host.ACTION_MESSAGES_HISTORY");
        intent.putExtras(extras);
        // Only receivers that hold the named permission get this broadcast.
        this.context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
    }

    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 17 is the same id addMessage posts with, so this removes that notification.
        nm.cancel(17);
    }

    public final void resume() {
        this.suppressed = false;
    }

    public final void addMessage(String message) {
        MessageRecord record = new MessageRecord(System.currentTimeMillis(), message);
        this.messages.add(record);

        Intent intent = new Intent("com.prileza.host.ACTION_MESSAGES_INCOMING");
        Bundle extras = new Bundle();
        extras.putLong("incomingMessageTimestamp", record.getTimestamp());
        extras.putString("incomingMessageText", record.getText());
        intent.putExtras(extras);
        // The incoming broadcast is sent whether or not notifications are suppressed.
        this.context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");

        if (!this.suppressed) {
            this.unreadCount += 1;
            NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence tickerText = this.context.getString(R.string.messages_notification_ticker_text);
            long when = System.currentTimeMillis();
            int icon = android.R.drawable.sym_action_email;
            Notification notification = new Notification(icon, tickerText, when);
            CharSequence contentTitle = this.context.getString(R.string.messages_notification_content_title);
            String contentText = record.getText();

            Intent notificationIntent = new Intent(this.context, Messages.class);
            // Any pending intent already issued is cancelled and replaced.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            int requestCode = 0;
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, requestCode, notificationIntent, flags);

            // The count starts at the number of loaded messages and grows by one for each
            // unsuppressed message. For example, 2 saved messages plus 1 new one show 3.
            notification.number = this.unreadCount;
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            notification.setLatestEventInfo(this.context, contentTitle, contentText, pendingIntent);
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            nm.notify(17, notification);
            // Each notified message is appended to the file, so a new MessageNotifier reloads it
            // in its constructor.
            MessageStore.save(record);
        }
    }

    public final void pause() {
        this.suppressed = true;
        this.unreadCount = 0;
        cancelNotification();
        broadcastHistory();
        // After this, a new MessageNotifier starts with no saved messages and a count of 0, while
        // this instance keeps its list in memory.
        MessageStore.delete();
    }

    public final void clearAll() {
        this.messages.clear();
        this.unreadCount = 0;
        cancelNotification();
        broadcastHistory();
        MessageStore.delete();
    }
}
