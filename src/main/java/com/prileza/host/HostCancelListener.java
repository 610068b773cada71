/*
 * Stops the web configuration service when the dialog is cancelled, for example by the back key.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class HostCancelListener implements DialogInterface.OnCancelListener
{
    final Host host;
    
    HostCancelListener(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        WebConfigService.stop();
    }
}
