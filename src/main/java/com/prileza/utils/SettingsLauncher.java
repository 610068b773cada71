/*
 * Opens the system Wi-Fi settings screen through its implicit intent action. A static block picks
 * the settings package extra key, using "pkg" only on API level 8.
 */
package com.prileza.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class SettingsLauncher {
  private static final String settingsPackageKey;

  static {
    if (Build.VERSION.SDK_INT == 8) {
      settingsPackageKey = "pkg";
    } else {
      settingsPackageKey = "com.android.settings.ApplicationPkgName";
    }
  }

  public static void openWifiSettings(Context context) {
    Intent intent = new Intent("android.settings.WIFI_SETTINGS");
    context.startActivity(intent);
  }

}
