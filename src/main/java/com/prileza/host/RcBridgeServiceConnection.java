package com.prileza.host;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prileza.utils.common.WLog;

/**
 * Binding callback of RcBridgeConnection: a binder is attached, a null binder in mode 2 or 3 leads
 * to the fallback, and a lost service is cleared and reported as result 0.
 */
final class RcBridgeServiceConnection implements ServiceConnection {
  final RcBridgeConnection controller;

  RcBridgeServiceConnection(RcBridgeConnection control) {
    controller = control;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // A null binder in bind mode 2 or 3 means the root bridge or the local service did not start;
    // the bind mode is reset and diagnostics logged before trying the fallback.
    if ((service == null) && (controller.bindMode >= 2)) {
      RcBridgeConnection.resetBindMode(controller);
      String diagnostics = com.prileza.rootbridge.RootBridgeLauncher.diagnostics();
      WLog.v("RcBridgeConnection: RootBridge start failed", diagnostics);
      // Result 0 is reported only when no fallback could be started.
      if (!RcBridgeConnection.connectSonyRemote(controller)) {
        RcBridgeConnection.notifyResult(controller, 0);
      }
    } else {
      RcBridgeConnection.attachBinder(controller, service);
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // The binder is cleared first so nothing uses the lost service while the bind mode and the
    // result are reset.
    RcBridgeConnection.clearBinder(controller);
    // Only bind mode 2 is reset on disconnect; other modes keep their value.
    if (controller.bindMode == 2) {
      RcBridgeConnection.resetBindMode(controller);
    }
    RcBridgeConnection.notifyResult(controller, 0);
  }
}
