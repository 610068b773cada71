/*
 * Holder for a configuration file name and an integer default flag; the byte argument is ignored.
 */
package com.prileza.host;

final class ConfigFileInfo {
  String fileName;
  int defaultFlag;

  private ConfigFileInfo() {
  }

  ConfigFileInfo(byte b) {
    this();
  }
}
