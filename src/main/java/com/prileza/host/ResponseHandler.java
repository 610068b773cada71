/*
 * Handles the bridge's replies for a NativeScreenshot. An error reply is reported to the
 * screenshot and then signals the waiting response, using the binder of the Messenger in obj. Log
 * replies are written to the verbose log.
 */
package com.prileza.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.prileza.utils.common.WLog;

final class ResponseHandler extends Handler {
    final NativeScreenshot screenshot;

    ResponseHandler(NativeScreenshot screenshot) {
        this.screenshot = screenshot;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                Bundle data = msg.getData();
                String errorMsg = data.getString("msg");

                screenshot.reportError("RcBridge error: " + errorMsg + " " + msg.arg1 + " (" + msg.arg2 + ")");
                // obj must hold a Messenger here; a null obj or any other type throws.
                screenshot.signalResponse(((Messenger) msg.obj).getBinder());
                break;
            case 16:
                WLog.v("From RcBridge: " + msg.getData().getString(null));
                break;
        }
    }
}
