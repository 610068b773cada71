// Stand-in for the native library "host" (libhost.so): HostManagementService's native, the host
// name of the configuration (host.xml), or the device's name when none is set.
package com.prileza.host.stubs;

import com.prileza.host.HostManagementService;
import com.prileza.host.HostService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HostManagementService.class, isInAndroidSdk = false)
public class ShadowHostManagementService
{
    @Implementation
    protected static String nativeGetHostName()
    {
        String name = HostXml.get(HostXml.loadOrEmpty(), "HostName");
        return name == null || name.length() == 0 ? HostService.getDeviceName() : name;
    }
}
