// Stand-in for the native library "host" (libhost.so): the natives of inventory.Inventory.
package com.prileza.host.stubs;

import com.prileza.host.HostConfig;
import com.prileza.host.inventory.Inventory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Inventory.class, isInAndroidSdk = false)
public class ShadowInventory
{
    @Implementation
    protected String getProductVersion()
    {
        return HostConfig.getAppVersion();
    }

    /** Null: no licence is valid here, so there is no serial number. */
    @Implementation
    protected String getLicenseNumber()
    {
        return null;
    }
}
