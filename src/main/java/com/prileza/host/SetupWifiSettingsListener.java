/*
 * Dialog button listener that passes the stored WebConnectSetup to SettingsLauncher to open Wi-Fi
 * settings, for any button id.
 */
package com.prileza.host;

import android.content.DialogInterface;

import com.prileza.utils.SettingsLauncher;

final class SetupWifiSettingsListener implements DialogInterface.OnClickListener {
  final WebConnectSetup setup;

  SetupWifiSettingsListener(WebConnectSetup webConnectSetup) {
    setup = webConnectSetup;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int buttonId) {
    SettingsLauncher.openWifiSettings(setup);
  }
}
