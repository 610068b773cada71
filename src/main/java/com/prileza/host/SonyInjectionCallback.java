/*
 * Callback for the remote-control connection: either outcome stores a fresh native remote-control
 * handle and reports result 2, but only a ready connection also sets up input injection.
 */
package com.prileza.host;

final class SonyInjectionCallback implements ConnectionCallback {
  final RcBridgeConnection controller;

  SonyInjectionCallback(RcBridgeConnection control) {
    controller = control;
  }

  @Override
  public final void onReady() {
    controller.samsungHandle = controller.sonyRemote.initNativeRemoteControl();
    controller.sonyRemote.setupInjection();
    RcBridgeConnection.notifyResult(controller, 2);
  }

  @Override
  public final void onFailed() {
    controller.samsungHandle = controller.sonyRemote.initNativeRemoteControl();
    RcBridgeConnection.notifyResult(controller, 2);
  }
}
