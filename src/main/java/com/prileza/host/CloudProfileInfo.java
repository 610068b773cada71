/*
 * Mutable record of one cloud profile that MainViewBroadcaster keeps by key and rewrites as status
 * reports arrive.
 */
package com.prileza.host;

import com.netop.host.v10.R;

final class CloudProfileInfo {
    public CloudProfileInfo(String key, String address, String displayName) {
        this.key = key;
        this.address = address;
        this.displayName = displayName;
        // Starts with the localized initializing text until the first status change replaces it.
        statusText = HostApplication.getAppContext().getString(R.string.my_cloud_initializing);
    }

    public String key;
    public String address;
    public String displayName;
    public int status = 0;
    public int error = 0;
    public String statusText;
    public boolean disabled = false;
    
    
    @Override
    @SuppressWarnings("boxing")
    public final String toString() {
        String info = "[name = " + key + " status = " + status + " error = " + error + "disabled = " + disabled + "]";        
        return info;
    }
}
