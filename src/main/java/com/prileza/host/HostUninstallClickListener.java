package com.prileza.host;

import android.content.DialogInterface;

/**
 * Uninstalls the host when the dialog button is pressed.
 */
final class HostUninstallClickListener implements DialogInterface.OnClickListener
{
    final Host host;
    
    HostUninstallClickListener(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Every button of a dialog that uses this listener uninstalls; which is not checked.
        Host.uninstallHost(this.host);
    }
}
