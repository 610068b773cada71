package com.prileza.host;

import android.content.Context;

import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.XmlTagInstance;
import com.prileza.utils.common.AppDirs;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;

/**
 * The ConfigStore that WebConfigDownloader writes a downloaded web configuration to: the host
 * configuration (host.xml) and the licence key, both in the config folder.
 */
public final class HostConfigStore implements ConfigStore {
  /**
   * The configuration is the first element inside the ConfigurationFile element.
   */
  @Override
  public Node findConfigNode(NodeList nodeList) {
    // Text, comment and other non-element nodes are skipped; an empty list, or one with no
    // element, gives null.
    for (int i = 0; i < nodeList.getLength(); i++) {
      if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
        return nodeList.item(i);
      }
    }
    return null;
  }

  /**
   * Stores the web-connect (myCloud) profile of the configuration: a profile of that name is
   * updated, otherwise one is added at the end.
   */
  @Override
  public void saveProfile(String profile, String server, String domain, String name, String password) {
    XmlConfigHost config = new XmlConfigHost();
    try {
      // A negative index means there is no profile of that name.
      int index = config.getProfileIndexByName(profile).intValue();
      // Adding at GetNumConnections puts the new connection after the last one.
      XmlTagInstance tag = index >= 0 ? config.GetConnection(index) : config.AddConnection(config.GetNumConnections());
      tag.setNameAttr(profile);
      tag.setUrlAttr(server);
      tag.setDomainAttr(domain);
      tag.setAccountAttr(name);
      tag.setPasswordAttr(password);
      // A saved profile is always enabled, including an updated one that was disabled.
      tag.setEnabledAttr(true);
      config.SaveConfig();
    } finally {
      config.destroy();
    }
  }

  @Override
  public boolean saveLicenseKey(String key) {
    return HostConfig.saveLicenseKey(key);
  }

  @Override
  public String getLicenseKey() {
    // Returns the masked key, not the raw key that saveLicenseKey stores.
    return HostConfig.getAppMaskedLicense();
  }

  @Override
  public boolean isConfigInstalled(Context context) {
    // Only the presence of host.xml in the config folder counts.
    return new File(AppDirs.getSdcardConfigPath("host.xml")).exists();
  }

  /**
   * Makes the config folder that the licence key and the configuration file are written to.
   */
  @Override
  public void applyConfiguration() {
    HostConfig.ensureSdcardConfigDir();
  }
}
