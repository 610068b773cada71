/*
 * Finds the device's platform signing key by inspecting packages that run under the system UID and
 * matching their certificates against PlatformCert. The search puts "android" first in the package
 * list, hashes the public key of each package's first usable signature, and stops at the first
 * package whose digest is listed. getPlatformDeployment and getPlatformCertName rerun this search
 * on every call. isSignedByPlatform keeps the found certificate in a static field and compares
 * another package's signatures against it. Errors during the search are logged and produce a null
 * result instead of an exception.
 */
package com.prileza.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;

import com.prileza.utils.common.WLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public final class PlatformKeyChecker {

  /**
   * Filled only by isSignedByPlatform. A null search result leaves it null, so a failed search is
   * repeated on the next call, while a found key is kept as long as the class stays loaded.
   */
  private static PlatformCert platformCert = null;

  /**
   * Returns the first flag in priorityOrderedList that is set in value, or 0 if none is. List
   * order, not bit position, decides which flag wins.
   */
  private static int firstMatchingFlag(int value,
      int[] priorityOrderedList) {
    for (int i = 0; i < priorityOrderedList.length; i++) {
      int flag = priorityOrderedList[i];
      if ((value & flag) != 0x00)
        return flag;
    }

    return 0;
  }

  /**
   * Returns flags for platform key deployment
   *
   * @param c non null context of the application
   * @return deployment flag (bit mask), if available. Returns 0 if not
   *         available
   */
  public static int getPlatformDeployment(Context c) {
    PlatformCert cert = findPlatformCertificate(c, false);
    int flags = (cert == null) ? 0 : cert.getDeployment();

    // Worked example: deployment 3 in mode three tests 0x04 first, finds it clear, and returns
    // 0x01. In mode one the same 3 gives 0x02. Any non-zero mask of these bits comes back as
    // exactly one flag.
    if (flags != 0) {
      if (IdentityUtils.isHostModeThree()) {
        int[] priorityList = { 0x04, 0x01, 0x02 };
        flags = firstMatchingFlag(flags, priorityList);
      } else if (IdentityUtils.isHostModeOne()) {
        int[] priorityList = { 0x02, 0x01, 0x04 };
        flags = firstMatchingFlag(flags, priorityList);
      } else {
        int[] priorityList = { 0x01, 0x02, 0x04 };
        flags = firstMatchingFlag(flags, priorityList);
      }
    }

    return flags;
  }

  /**
   * Only the first signature with a non-null public key digest is examined, because the loop
   * breaks unconditionally after it. The returned entry may have deployment 0.
   */
  private static PlatformCert findPlatformKey(PackageInfo pi, String pn,
      boolean dump) throws CertificateException {
    PlatformCert pc = null;
    if ((pi != null) && (pn != null)) {
      Signature[] signatures = pi.signatures;
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      String shortName = null;
      String deployedName = null;
      String digest = "?";
      int deployment = 0;
      // A signature count other than one is only logged, and the search continues with the
      // signatures that are there.
      if (signatures.length != 1) {
        WLog.i("PlatformKey: system package '" + pn + "' has "
            + signatures.length + " signatures");
      }
      for (int i = 0; i < signatures.length; i++) {
        Signature s = signatures[i];
        X509Certificate cert = (X509Certificate) cf
            .generateCertificate(new ByteArrayInputStream(s.toByteArray()));
        // The digest covers only the encoded public key, so a reissued certificate with the same
        // key still matches its entry.
        digest = HashUtils.sha256Hex(cert.getPublicKey().getEncoded());
        if (digest == null) {
          continue;
        }
        pc = PlatformCert.fromDigest(digest);
        // Reset for each signature so that the log below reflects only the current certificate.
        shortName = null;
        deployedName = null;
        deployment = 0;
        // The assignment inside the condition stores the flags only when pc is non-null. Known
        // keys that are not deployed are then logged by short name, and deployed ones with their
        // flags.
        if (pc != null && ((deployment = pc.getDeployment()) != 0)) {
          deployedName = pc.getShortName();
        } else if (pc != null) {
          shortName = pc.getShortName();
        }

        if (dump) {
          if (shortName != null) {
            WLog.i("PlatformKey: " + shortName + " (@" + pn + ")");
          } else if (deployedName != null) {
            // Flags print as three zero-padded binary digits. For example, 3 becomes "11", then "
            // 11" via %3s, then "011".
            WLog.i("PlatformKey: " + deployedName + " (@" + pn + "), "
                + "deployment:"
                + String.format("%3s", Integer.toBinaryString(deployment))
                    .replace(' ', '0'));
          } else {
            // For an unlisted key, the digest, validity range and subject name are logged instead.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            WLog.i("PlatformKey: " + digest + " (@" + pn + ") , valid: "
                + sdf.format(cert.getNotBefore()) + " - "
                + sdf.format(cert.getNotAfter()) + ", dn: "
                + cert.getSubjectDN().getName());
          }
        }
        break;
      }
    } else {
      WLog.w("PlatformKey: no valid system packages");
    }
    return pc;
  }

  /**
   * Returns name of platform key
   *
   * @param c non null context of the application
   * @param dump set flag to true, to enable logging the installed system
   *          packages and their signatures
   * @return Shortname of the found platform key or null if no match
   */
  public static String getPlatformCertName(Context c, boolean dump) {
    PlatformCert cert = findPlatformCertificate(c, dump);
    String shortName = null;

    int deployment = 0;
    // A recognised key with deployment 0 yields null, the same as finding no key.
    if (cert != null && ((deployment = cert.getDeployment()) != 0)) {
      shortName = cert.getShortName();
    }

    return shortName;
  }

  /**
   * Returns true if the given package is signed with the platform
   * certificate.
   *
   * @param c non null context
   * @param packageName package to check
   * @return Flag indicating if the package is signed by the platform key, or
   *         false if the platform certificate is not available
   */
  public static boolean isSignedByPlatform(Context c,
      String packageName) {
    if (platformCert == null) {
      platformCert = findPlatformCertificate(c, false);
    }

    if (platformCert == null) {
      WLog.w("PlatformKey: failed to find platform certificate");
      return false;
    }

    PackageInfo info = null;
    PackageManager pm = c.getPackageManager();
    try {
      // Any lookup failure leaves info null, which is then reported as missing package info.
      info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (Exception e) {
    }

    if (info == null) {
      WLog.w("PlatformKey: no package info for " + packageName);
      return false;
    }

    Signature[] signatures = info.signatures;
    // Returns true as soon as any one signature's public key digest equals the cached platform
    // digest. An exception on one signature is logged and the next signature is tried.
    for (Signature signature : signatures) {
      try {
        String platformCertDigest = platformCert.getDigest();

        String digest = "?";
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        X509Certificate cert = (X509Certificate) cf
            .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
        digest = HashUtils.sha256Hex(cert.getPublicKey().getEncoded());
        boolean identicalWithPlatformKey = false;
        if (digest == null) {
          WLog.w("PlatformKey: failed to get certificate digest from signature");
          identicalWithPlatformKey = false;
        } else {
          identicalWithPlatformKey = digest.equals(platformCertDigest);
        }

        if (identicalWithPlatformKey) {
          return true;
        }
      } catch (Exception e) {
        WLog.w("PlatformKey: error while checking rcbridge certificate "
            + packageName, e);
      }
    }

    return false;
  }

  private static PlatformCert findPlatformCertificate(Context c,
      boolean dump) {
    PlatformCert pc = null;
    try {
      PackageManager pm = c.getPackageManager();
      // Packages sharing a user ID must carry the same signing certificate, so any system-UID
      // package can reveal the platform key.
      String[] packagesForUid = pm.getPackagesForUid(Process.SYSTEM_UID);
      String pn = null;
      PackageInfo pi = null;

      if (packagesForUid == null || packagesForUid.length == 0) {
        WLog.w("PlatformKey: no system packages");
        return pc;
      }

      List<String> pnList = Arrays.asList(packagesForUid);
      // Arrays.asList is backed by the array and supports set, so the swap moves "android" to
      // index 0 and the package previously there to the old slot of "android".
      int index = pnList.indexOf("android");
      if (index >= 0 && index != 0) { // 'android' package should be as
        // first (if exists)
        String tmp = pnList.get(index);
        pnList.set(index, pnList.get(0));
        pnList.set(0, tmp);
      }

      // diagnostic text, not logged
      StringBuilder sb = new StringBuilder();
      sb.append("PlatformKey: total ").append(pnList.size())
          .append(" system packages");
      // Packages without info are skipped, and a not-found name is only recorded in sb. Any other
      // exception ends the whole search through the outer catch.
      procLoop: for (int i = 0; i < pnList.size(); i++) {
        try {
          pn = pnList.get(i);
          pi = pm.getPackageInfo(pn, PackageManager.GET_SIGNATURES);
          if (pi == null) {
            continue;
          }
          PlatformCert pc2 = findPlatformKey(pi, pn, dump);
          // pc is always null when this runs, because the loop breaks on the first non-null
          // result. The first package with a listed digest therefore wins, even if its key is not
          // deployed.
          if (pc == null)
            pc = pc2;
          if (pc != null) {
            break procLoop;
          }
        } catch (PackageManager.NameNotFoundException nnfe) {
          sb.append("getPackageInfo: ")
              .append(nnfe.getClass().getCanonicalName()).append(", pn:")
              .append(pn);
        }
      }
    } catch (Exception er) {
      WLog.w(
          "PlatformKey: Error while looking for platform certificate: "
              + er.getMessage());
    }
    // Null when nothing matched or an exception ended the search.
    return pc;
  }

}
