/*
 * Handles the replies that the bridge service sends to RcBridgeConnection through its reply
 * Messenger. An error reply either moves on to the framebuffer request or reports a result. A
 * features reply stores the feature bit mask and then requests the framebuffer. A framebuffer
 * reply turns the received descriptor into a number and passes it to notifyResult. Log replies are
 * written to the log, and the features field written here is what supportsInjectEvents and
 * supportsFrameGrab read.
 */
package com.prileza.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.prileza.rcbridge.ParcelableFd;
import com.prileza.utils.common.WLog;

import java.io.FileDescriptor;

final class ConnectionHandler extends Handler {
    final RcBridgeConnection connection;

    ConnectionHandler(RcBridgeConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void handleMessage(Message message) {
        int errorCode;
        Object errorMsg;
        int detectedFd;
        Bundle bundle;

        switch (message.what) {
            // The codes listed here are only logged as unknown replies, the same as any code with
            // no case of its own.
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 17:
            case 19:
            default:
                WLog.w("RcBridgeConnection: Unknown reply received: " + message.what);

                break;
            case 0:
                int processId = message.arg1;
                errorCode = message.arg2;
                bundle = message.getData();

                // Error code 20 is not treated as a failure: features becomes 0, so both supports
                // checks return false, and the flow goes on to the framebuffer request just as
                // after a features reply.
                if (errorCode == 20) {
                    this.connection.features = 0;
                    this.connection.requestFramebuffer();
                } else {
                    if (errorCode == 2) {
                        // Error code 2 reports mode 1 with no descriptor (-1). Any other error
                        // code is only logged, and the pending callback is not called.
                        this.connection.notifyResult(1, -1);
                    } else {
                        WLog.w("RcBridgeConnection: unexpected error from RcBridge");
                    }

                    // Falls back to a fixed text when the reply has no bundle or no "msg" string.
                    errorMsg = bundle == null ? null : bundle.getString("msg");
                    if (errorMsg == null) {
                        errorMsg = "RcBridgeError";
                    }

                    WLog.w("RcBridgeConnection: " + errorMsg + " " + processId + " (" + errorCode + ")");
                }
                break;
            case 3:
                bundle = message.getData();
                // The class loader must be set before getParcelable, or the bundle cannot unparcel
                // the app's own ParcelableFd class.
                bundle.setClassLoader(this.connection.context.getClassLoader());

                ParcelableFd parcelableFd = (ParcelableFd) bundle.getParcelable("fd");
                FileDescriptor fileDescriptor = parcelableFd.fileDescriptor;
                // detectFd takes the digits inside square brackets in the descriptor's text, for
                // example 42 from text containing "[42]", and otherwise asks AppHost for the
                // number.
                detectedFd = this.connection.detectFd(fileDescriptor);

                new StringBuilder("RcBridgeConnection: Framebuffer fd received: ").append(fileDescriptor.toString()).append(", detected FD = ").append(detectedFd);
                this.connection.notifyResult(1, detectedFd);
                break;
            case 16:
                bundle = message.getData();
                if (bundle != null) {
                    // The bridge stores its log text under the null key.
                    String logMsg = bundle.getString(null);
                    if (logMsg != null) {
                        WLog.i("RcBridgeConnection: RcBridge: " + logMsg);
                    }
                }
                break;
            case 20:
                // arg1 is a bit mask: 0x1 marks input injection and 0x2 marks frame grab.
                this.connection.features = message.arg1;
                WLog.v("RcBridgeConnection: supported features: " + this.connection.features);
                this.connection.requestFramebuffer();
        }
    }
}
