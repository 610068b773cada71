package com.prileza.host;

import a.a.a.c;

import android.content.DialogInterface;

/**
 * Posts the pending vending event when the dialog is dismissed, if asked to and a vending helper
 * exists.
 */
final class HostDismissSyncListener implements DialogInterface.OnDismissListener
{
    final Host host;
    final boolean notifyOnDismiss;
    
    HostDismissSyncListener(final Host host, final boolean notifyOnDismiss) {
        this.host = host;
        this.notifyOnDismiss = notifyOnDismiss;
    }
    
    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        if (this.host.vendingHelper != null && this.notifyOnDismiss) {
            c.a().e(this.host.vendingHelper.getPendingEvent());
        }
    }
}
