/*
 * Keeps the host side of a chat: a history of lines, a count of unread incoming messages, and an
 * open or closed state. These are mirrored in one notification with id 7 and in broadcasts guarded
 * by a permission. onIncomingMessage records and broadcasts each incoming line and raises the
 * unread count. forwardOutgoingMessage takes outgoing lines from messages and sends them on
 * through the AppHost. broadcastHistory marks the messages as seen and suppresses the notification
 * until resumeChatNotifications lifts the suppression. Each state change ends in
 * updateChatNotification, which decides from suppression, unread count and state whether to post
 * or cancel.
 */
package com.prileza.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Message;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

import java.util.ArrayList;

public final class ChatNotifier {
    /**
     * Holds Chat.Line objects from both directions in arrival order. The list is handed directly
     * to the history broadcast, so it must contain only parcelable lines.
     */
    private ArrayList chatHistory = new ArrayList();
    private String chatHostId = "";
    /**
     * 0 while a chat is open (set by openChat) and 1 otherwise (set by resetChatState).
     */
    private int chatState = 1;
    private Context context;
    /**
     * Set by broadcastHistory. While it is set, incoming messages are not counted and the
     * notification stays cancelled.
     */
    private boolean notificationSuppressed = false;
    private int unreadCount = 0;

    public ChatNotifier(Context context) {
        this.context = context;
    }

    private static Intent createChatIntent(Context context, String hostId) {
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.setFlags(277086208);
        intent.setClassName(context.getPackageName(), Chat.class.getName());
        Bundle args = new Bundle();
        args.putString("hostId", hostId);
        intent.putExtras(args);
        return intent;
    }

    private void broadcastChatStatus(int status) {
        Intent intent = new Intent("com.prileza.host.ACTION_CHAT_STATUS");
        Bundle args = new Bundle();
        args.putInt("chatStatus", status);
        intent.putExtras(args);
        this.context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
    }

    private void updateChatNotification(boolean playSound) {
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
        // The notification is shown only when it is not suppressed and either messages are unread
        // or a chat is open. For example, 0 unread with state 1 cancels it, while 0 unread with
        // state 0 shows the ongoing text.
        if (this.notificationSuppressed || (this.unreadCount <= 0 && this.chatState != 0)) {
            notificationManager.cancel(7);
            return;
        }
        this.context.getResources();
        Notification notification = new Notification();
        notification.icon = R.drawable.ic_notification_chat;
        if (this.chatState == 0) {
            // The ongoing flag is set only while a chat is open.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        // Sound plays only for a new message while a chat is open; the refresh paths pass false
        // and stay silent.
        if (playSound && this.chatState == 0 && this.unreadCount > 0) {
            notification.defaults = Notification.DEFAULT_SOUND;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, createChatIntent(this.context, this.chatHostId), PendingIntent.FLAG_CANCEL_CURRENT);
        String message;
        // The text depends on the count: none gives the ongoing text, one gives the single-message
        // text, and 3 passes 3 into the plural format.
        if (this.unreadCount <= 0) {
            message = this.context.getString(R.string.chat_notification_expanded_ongoing);
        } else if (this.unreadCount == 1) {
            message = this.context.getString(R.string.chat_notification_expanded_message);
        } else {
            message = String.format(this.context.getString(R.string.chat_notification_expanded_messages), new Object[]{Integer.valueOf(this.unreadCount)});
        }
        notification.contentIntent = contentIntent;
        notification.setLatestEventInfo(this.context, this.context.getString(R.string.chat_notification_header), message, contentIntent);
        if (this.unreadCount > 0) {
            // The badge number keeps its default when nothing is unread.
            notification.number = this.unreadCount;
        }
        notification.tickerText = message;
        notificationManager.notify(7, notification);
    }

    public final void resumeChatNotifications() {
        this.notificationSuppressed = false;
        updateChatNotification(false);
    }

    public final void forwardOutgoingMessage(Message message, AppHost appHost) {
        Bundle data = message.getData();
        if (data != null) {
            // The class loader must be set before getParcelable so the bundle can rebuild the
            // Chat.Line object.
            data.setClassLoader(this.context.getClassLoader());
            Chat.Line outgoingLine = (Chat.Line) data.getParcelable("outChatLine");
            this.chatHistory.add(outgoingLine);
            // The wire text is the sender, ">" and a newline, then the message and a newline, for
            // example "h1>\nhello\n".
            appHost.sendChatMessage(new StringBuilder().append(outgoingLine.sender).append(">").append("\n").append(outgoingLine.text).append("\n").toString());
        }
    }

    public final void onIncomingMessage(String messageText) {
        Chat.Line incomingLine = new Chat.Line(messageText);
        this.chatHistory.add(incomingLine);
        Intent intent = new Intent("com.prileza.host.ACTION_CHAT_INCOMING_MESSAGE");
        Bundle args = new Bundle();
        args.putParcelable("chatIncomingMessage", incomingLine);
        intent.putExtras(args);
        this.context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
        // While suppressed, the line is still stored and broadcast but is neither counted nor
        // notified.
        if (!this.notificationSuppressed) {
            this.unreadCount++;
            updateChatNotification(true);
        }
    }

    public final void clearHistory() {
        this.chatHistory.clear();
    }

    public final void openChat(String hostId) {
        this.chatHostId = hostId;
        this.context.startActivity(createChatIntent(this.context, hostId));
        // If the ringtone fails it is only logged, so the chat is still marked open and the status
        // is broadcast.
        try {
            RingtoneManager.getRingtone(this.context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
        } catch (Exception e) {
            WLog.v("Chat: notificaiton sound failed", e);
        }
        this.chatState = 0;
        broadcastChatStatus(this.chatState);
    }

    public final void broadcastHistory() {
        Intent intent = new Intent("com.prileza.host.ACTION_CHAT_HISTORY");
        Bundle args = new Bundle();
        args.putParcelableArrayList("chatHistory", this.chatHistory);
        intent.putExtras(args);
        this.context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
        broadcastChatStatus(this.chatState);
        // The unread count is cleared and notifications are suppressed only after the history and
        // status broadcasts have been sent.
        this.unreadCount = 0;
        this.notificationSuppressed = true;
        updateChatNotification(false);
    }

    public final void resetChatState() {
        this.chatState = 1;
        broadcastChatStatus(this.chatState);
        // With state 1 and nothing unread, this cancels the notification.
        updateChatNotification(false);
    }

    public final void refreshNotification() {
        updateChatNotification(false);
    }

    public final void onChatClosed() {
        resetChatState();
    }
}
