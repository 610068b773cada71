/*
 * Sends the text typed in the chat activity. The text is wrapped in a Chat.Line with the
 * activity's host id and sent to the service messenger as message code 15, with the line stored
 * under outChatLine, the key forwardOutgoingMessage reads. Only after the send succeeds is the
 * line added to the list and the input cleared. A RemoteException skips those steps, logs the
 * failure and stops the chat.
 */
package com.prileza.host;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.prileza.utils.common.WLog;

final class ChatSendClickListener implements View.OnClickListener {
    final Chat chatActivity;

    ChatSendClickListener(Chat chat) {
        this.chatActivity = chat;
    }

    @Override
    public final void onClick(View view) {
        try {
            Chat.Line outgoingLine = new Chat.Line(this.chatActivity.hostId, this.chatActivity.messageText.getText().toString());
            Message sendMessage = Message.obtain(null, 15);
            Bundle messageData = new Bundle();
            messageData.putParcelable("outChatLine", outgoingLine);
            sendMessage.setData(messageData);
            this.chatActivity.serviceBinder.getMessenger().send(sendMessage);
            this.chatActivity.chatAdapter.add(outgoingLine);
            this.chatActivity.chatAdapter.notifyDataSetChanged();
            this.chatActivity.messageText.setText("");
        } catch (RemoteException e) {
            WLog.v("Chat: outgoing message error");
            this.chatActivity.stopChat();
        }
    }
}
