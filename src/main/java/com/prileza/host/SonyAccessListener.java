/*
 * Receives connection-status and access-change events for the remote control. A status event goes
 * first to a pending one-shot listener and, failing that, to a reconnect in progress; access
 * events set or clear the unavailable flag.
 */
package com.prileza.host;

import com.prileza.utils.common.WLog;

final class SonyAccessListener implements android.os.l {
  final SonyRemoteControl remoteControl;

  SonyAccessListener(SonyRemoteControl sonyRemoteControl) {
    remoteControl = sonyRemoteControl;
  }

  @Override
  public final void a(int status) {
    StringBuilder statusLog = new StringBuilder("SonyRemoteControl: new API connection status: ");
    statusLog.append(status);
    WLog.v(statusLog.toString());
    if (remoteControl.remoteListener != null) {
      if (remoteControl.remoteListener != null) {
        // The listener is read before detachListener runs, so it can still be posted to the main
        // handler afterwards.
        ConnectionCallback savedListener = remoteControl.remoteListener;
        SonyRemoteControl.detachListener(remoteControl);
        SonyRemoteControl.getMainHandler().post(new ConnectionResultTask(this, status, savedListener));
      }
    } else if (remoteControl.reconnecting) {
      // Only status 0 clears unavailable and sets up injection, and a framebuffer is requested
      // only with a native handle; any status ends the reconnect.
      if (status == 0) {
        remoteControl.unavailable = false;
        remoteControl.setupInjection();
        if (SonyRemoteControl.nativeHandle != 0L) {
          remoteControl.nativeOnNeedNewFramebuffer();
        }
      }
      SonyRemoteControl.finishReconnect(remoteControl);
    }
  }

  @Override
  public final void a(boolean screenshotAllowed, boolean inputAllowed) {
    StringBuilder accessLog = new StringBuilder("SonyRemoteControl: access changed - screen: ");
    accessLog.append(screenshotAllowed).append(", inject: ").append(inputAllowed);
    WLog.v(accessLog.toString());
    if (screenshotAllowed) {
      remoteControl.unavailable = false;
    } else if (!remoteControl.connected) {
      remoteControl.unavailable = true;
      remoteControl.nativeOnNeedNewFramebuffer();
    }
  }
}
