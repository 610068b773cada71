/*
 * Contract for a host that supplies its configuration store and accepts integer status codes.
 */
package com.prileza.host;

public interface ConfigHost {
  ConfigStore getConfigStore();

  void notifyStatus(int status);
}
