/*
 * Closes the Host's add-to-myCloud dialog, then has MainView dismiss its profile widgets.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class HostDialogOkListener implements DialogInterface.OnClickListener
{
    final Host host;
    
    HostDialogOkListener(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.host.addToMyCloudDialog.dismiss();
        MainView.dismissProfileWidgets();
    }
}
