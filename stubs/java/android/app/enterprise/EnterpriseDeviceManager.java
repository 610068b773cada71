// Stand-in for Samsung Knox's android.app.enterprise.EnterpriseDeviceManager (not available here).
// Like the real class it exists only on Samsung devices: elsewhere it throws NoClassDefFoundError,
// as a missing class would. Admin state is the device's DevicePolicyManager state.
package android.app.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class EnterpriseDeviceManager {

    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_4,
        ENTERPRISE_SDK_VERSION_5
    }

    private final Context context;

    public EnterpriseDeviceManager(Context context) {
        requireSamsung("android.app.enterprise.EnterpriseDeviceManager");
        this.context = context.getApplicationContext();
    }

    /** Throws NoClassDefFoundError, the error of a missing Knox class, unless the device is a Samsung one. */
    public static void requireSamsung(String className) {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new NoClassDefFoundError(className);
        }
    }

    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        // Fixed here; Knox reports the SDK version of the device it runs on.
        return EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5;
    }

    public boolean isAdminActive(ComponentName admin) {
        return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(admin);
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy(context);
    }
}
