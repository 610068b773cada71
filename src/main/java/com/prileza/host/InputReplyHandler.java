/*
 * A Handler that only logs the what code of each reply message it receives.
 */
package com.prileza.host;

import android.os.Handler;
import android.os.Message;

import com.prileza.utils.common.WLog;

final class InputReplyHandler extends Handler {
    InputReplyHandler() {
    }

    @Override
    public final void handleMessage(Message message) {
        WLog.v("AppHost: Input reply message " + message.what);
    }
}
