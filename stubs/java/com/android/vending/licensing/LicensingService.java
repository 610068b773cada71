/*
 * Stand-in for the Google Play licensing server (reached through the Play Store app's
 * com.android.vending.licensing.ILicensingService), which is not available here. It always
 * refuses: every check answers NOT_LICENSED.
 */
package com.android.vending.licensing;

import android.util.Log;

public class LicensingService
{
    public static final int LICENSED = 0x0;
    public static final int NOT_LICENSED = 0x1;

    public int checkLicense(long nonce, String packageName, String productId)
    {
        Log.i("LicensingService", "check " + packageName + "/" + productId + ": not licensed");
        return NOT_LICENSED;
    }
}
