package com.prileza.host;

/**
 * Receives the screen driver the bridge connection found, as a mode, a framebuffer fd and a
 * Samsung handle.
 */
public abstract class ScreenDriverCallback {
  /**
   * Package-private, so only classes in com.prileza.host implement it.
   */
  abstract void onResult(int mode, int fd, long samsungHandle);
}
