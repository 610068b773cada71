/*
 * Dialog button handler that dismisses the Host's message dialog, whichever button was pressed.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class HostDialogDismissListener implements DialogInterface.OnClickListener
{
    final Host host;
    
    HostDialogDismissListener(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.host.messageDialog.dismiss();
    }
}
