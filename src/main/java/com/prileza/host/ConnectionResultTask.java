/*
 * Runnable that turns a stored connection status into a callback on whatever thread runs it:
 * status 0 calls onReady, and any other value calls onFailed.
 */
package com.prileza.host;

final class ConnectionResultTask implements Runnable {
  final SonyAccessListener owner;
  final int status;
  final ConnectionCallback callback;

  ConnectionResultTask(SonyAccessListener accessListener, int status, ConnectionCallback connectionCallback) {
    owner = accessListener;
    this.status = status;
    callback = connectionCallback;
  }

  @Override
  public final void run() {
    if (status == 0) {
      callback.onReady();
    } else {
      callback.onFailed();
    }
  }
}
