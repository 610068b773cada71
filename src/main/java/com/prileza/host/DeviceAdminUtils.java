/*
 * Reboots the device through the enterprise device manager's password policy, passing a reason.
 * Any exception, including one from a null service, is logged and reported as false.
 */
package com.prileza.host;

import android.app.enterprise.EnterpriseDeviceManager;

import com.prileza.utils.common.WLog;

final class DeviceAdminUtils {
    private static DeviceAdminUtils instance = new DeviceAdminUtils();

    public static boolean rebootDevice(String reason) {
        try {
            ((EnterpriseDeviceManager) HostApplication.getAppContext().getSystemService("enterprise_policy")).getPasswordPolicy().reboot(reason);
            return true;
        } catch (Exception ex) {
            WLog.v("DeviceAdminUtils: Reboot failed", ex);
            return false;
        }
    }
}
