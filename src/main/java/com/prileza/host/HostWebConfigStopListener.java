/*
 * Dialog button handler that stops the web configuration service, whichever button was pressed.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class HostWebConfigStopListener implements DialogInterface.OnClickListener
{
    final Host host;
    
    HostWebConfigStopListener(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        WebConfigService.stop();
    }
}
