// Stand-in for Samsung Knox's android.app.enterprise.license.EnterpriseLicenseManager and its
// licence server (not available here). Absent (NoClassDefFoundError) unless the device is a Samsung
// one. The server always refuses: activateLicense answers later (as the server's reply would, after
// the call returns) with the licence-status broadcast, status "fail" and error code 101 (no key) or
// 201 (invalid licence); the licence is never granted.
package android.app.enterprise.license;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class EnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "edm.intent.action.license.status";
    public static final String EXTRA_LICENSE_STATUS = "edm.intent.extra.license.status";
    public static final String EXTRA_LICENSE_ERROR_CODE = "edm.intent.extra.license.errorcode";
    public static final int ERROR_NULL_PARAMS = 101;
    public static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        EnterpriseDeviceManager.requireSamsung("android.app.enterprise.license.EnterpriseLicenseManager");
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        final Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.putExtra(EXTRA_LICENSE_STATUS, "fail");
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, TextUtils.isEmpty(licenseKey) ? ERROR_NULL_PARAMS : ERROR_INVALID_LICENSE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
