/*
 * Answers identity questions about the running app and device: which store installed it, whether
 * given packages or another reserved host app are present, and which host brand mode is active.
 * The bridge package and APK names are built from the short name of a deployed platform key that
 * PlatformKeyChecker finds. They are therefore null whenever no deployed key is recognised. The
 * brand checks read HostApplication.getBrandId() on every call, so their answers follow that
 * value.
 */
package com.prileza.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prileza.host.HostApplication;
import com.prileza.host.ReservedNames;
import com.prileza.utils.common.ApkUtils;
import com.prileza.utils.common.WLog;

import java.util.List;
import java.util.Locale;

public final class IdentityUtils {
  private static final byte[] encodedBytes = //
      { 0x13, 0x54, 0x49, 0x2D, 0x5F, (byte) (0xE4), (byte) (0xC0), 0x36,
          (byte) (0xC0), (byte) (0x94), (byte) (0xE8), (byte) (0xCC),
          (byte) (0xBF), 0x7B, 0x04, (byte) (0x9C), (byte) (0x9F), 0x05,
          (byte) (0xBA), 0x7B };

  /**
   * Returns the store the application was installed from, taken from the
   * installer package or, if there is none, from the APK comment
   * 
   * @param context non null context of the application
   * @return 0 = unknown, 1 = Google Play (G8P), 2 = Amazon (AMZ), 3 = ZRC
   */
  public static int getInstallerType(Context context) {
    String installer = context.getPackageManager()
        .getInstallerPackageName(context.getPackageName());

    // A non-null installer decides alone: any installer other than the two known packages falls
    // through to 0 without the APK comment being read.
    if (installer != null) {
      WLog.v(
          "IdentityUtils: " + String.format(Locale.US, "Installer " + installer));

      if ("com.android.vending".equals(installer))
        return 1; // Google Play - G8P
      else if ("com.amazon.venezia".equals(installer))
        return 2; // Amazon - AMZ
    } else {
      // The APK comment is consulted only when no installer is recorded. Matching is by prefix, so
      // "WSML:ZRC" followed by more text still yields 3.
      String wcomment = ApkUtils.getApkComment(context);

      if (TextUtils.isEmpty(wcomment))
        return 0;
      if (wcomment.startsWith("WSML:G8P"))
        return 1;
      if (wcomment.startsWith("WSML:AMZ"))
        return 2;
      if (wcomment.startsWith("WSML:ZRC"))
        return 3;
    }

    return 0;
  }

  public static Boolean isPackageInstalled(Context context,
      String packageName) {
    PackageManager pm = context.getPackageManager();
    // Becomes false only when the package manager reports the name as not found, so the boxed
    // result is never null.
    Boolean isInstalled = false;

    try {
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      isInstalled = true;

    } catch (PackageManager.NameNotFoundException e) {
      isInstalled = false;
    }

    return isInstalled;
  }

  public static String getRcBridgePackageName(Context context,
      boolean includeOmit) {
    String platformCert = PlatformKeyChecker.getPlatformCertName(context,
        includeOmit);
    if (platformCert == null)
      return null;
    return "com.prileza.rcbridge." + platformCert;
  }

  public static boolean isHostActive() {
    return HostApplication.getBrandId() != 0;
  }

  public static boolean isHostModeOne() {
    return HostApplication.getBrandId() == 1;
  }

  public static boolean isAnotherHostInstalled(Context context) {
    String thisHost = context.getPackageName();
    PackageManager pm = context.getPackageManager();
    @SuppressWarnings("deprecation")
    List<PackageInfo> packs = pm.getInstalledPackages(0);
    String otherHostPackage = null;

    // Stops at the first installed package, other than this app's own, that appears in
    // ReservedNames.reservedHostIds. The own package is skipped even if it is listed.
    for (PackageInfo pack : packs) {
      if (!TextUtils.equals(thisHost, pack.packageName)) {
        if (ReservedNames.reservedHostIds.contains(pack.packageName)) {
          otherHostPackage = pack.packageName;
          break;
        }
      }
    }

    return otherHostPackage != null;
  }

  public static String getRcBridgeApkName(Context context) {
    String platformCert = PlatformKeyChecker.getPlatformCertName(context,
        false);
    if (platformCert == null)
      return null;
    return "RcBridge." + platformCert + ".apk";
  }

  public static boolean isHostModeThree() {
    return HostApplication.getBrandId() == 3;
  }

  public static Boolean isRcBridgeInstalled(Context context) {
    String rcBridgePackageName = getRcBridgePackageName(context, false);
    // Without a deployed platform key there is no bridge package name to look up, so the answer is
    // false.
    return rcBridgePackageName == null ? false
        : isPackageInstalled(context, rcBridgePackageName);
  }
}
