package com.prileza.host;

import android.os.Handler;
import android.os.Message;

import com.prileza.utils.common.WLog;

final class InputReplyHandler extends Handler {
    InputReplyHandler() {
    }

    @Override
    public final void handleMessage(Message message) {
        // Only logs the reply code; nothing else is done with the message.
        WLog.v(new StringBuilder().append("AppHost: Input reply message ").append(message.what).toString());
    }
}
