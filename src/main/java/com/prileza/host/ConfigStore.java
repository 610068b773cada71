/*
 * Contract for storing downloaded configuration: finding the configuration node, saving the
 * profile and license key, checking installation, and applying it.
 */
package com.prileza.host;

import android.content.Context;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface ConfigStore {
  Node findConfigNode(NodeList nodeList);

  void saveProfile(String profile, String server, String domain, String name, String password);

  boolean saveLicenseKey(String key);

  String getLicenseKey();

  boolean isConfigInstalled(Context context);

  void applyConfiguration();
}
