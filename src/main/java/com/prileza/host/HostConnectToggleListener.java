/*
 * Dialog button handler that starts the market license check on Host. It passes the enabled flag
 * fixed at construction and false as the last argument.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class HostConnectToggleListener implements DialogInterface.OnClickListener
{
    final boolean enabled;
    final Host host;
    
    HostConnectToggleListener(final Host host, final boolean enabled) {
        this.host = host;
        this.enabled = enabled;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        Host.startMarketLicenseCheck(this.host, this.enabled, false);
    }
}
