/*
 * Runnable that reconnects the remote control when it is not connected, then either finishes a
 * pending screenshot or, while the control is unavailable, captures from the source with an error
 * code for the missing access.
 */
package com.prileza.host;

import android.os.IBinder;

import com.prileza.host.capture.CaptureErrorCode;

final class AccessCheckTask implements Runnable {
  final SonyRemoteControl remoteControl;
  final NativeScreenshot screenshot;
  final IBinder binder;
  final int posX;
  final int posY;

  AccessCheckTask(SonyRemoteControl remoteControl, NativeScreenshot screenshot, IBinder binder, int posX, int posY) {
    this.remoteControl = remoteControl;
    this.screenshot = screenshot;
    this.binder = binder;
    this.posX = posX;
    this.posY = posY;
  }

  @Override
  public final void run() {
    if (!remoteControl.connected) {
      remoteControl.reconnect();
    }
    if (!remoteControl.unavailable) {
      screenshot.finishCapture(binder);
    } else {
      CaptureErrorCode errorCode;
      // Passes the wait-for-confirmation code while the control is still reconnecting, and the
      // denied code otherwise.
      if (remoteControl.reconnecting) {
        errorCode = CaptureErrorCode.SONY_WAIT_ACCESS_CONFIRM;
      } else {
        errorCode = CaptureErrorCode.SONY_ACCESS_DENIED;
      }
      screenshot.captureFromSource(binder, posX, posY, errorCode);
    }
  }
}
