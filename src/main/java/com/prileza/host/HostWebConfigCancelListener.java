/*
 * Stops the web configuration service when the dialog is cancelled instead of answered.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class HostWebConfigCancelListener implements DialogInterface.OnCancelListener
{
    final Host host;
    
    HostWebConfigCancelListener(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        WebConfigService.stop();
    }
}
