/*
 * Two-outcome callback reporting whether a connection became ready or failed.
 */
package com.prileza.host;

public interface ConnectionCallback {

  void onReady();

  void onFailed();
}
