/*
 * Dialog button handler that asks the web configuration service to retry, whichever button was
 * pressed.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class HostWebConfigStartListener implements DialogInterface.OnClickListener
{
    final Host host;
    
    HostWebConfigStartListener(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        WebConfigService.retry();
    }
}
