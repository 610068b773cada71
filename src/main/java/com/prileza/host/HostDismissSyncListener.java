/*
 * When the dialog is dismissed, posts the vending helper's pending event as a sticky EventBus
 * event, so subscribers that register later still receive it. Nothing is posted when
 * notifyOnDismiss is false or Host has no vending helper.
 */
package com.prileza.host;

import de.greenrobot.event.EventBus;

import android.content.DialogInterface;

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
            EventBus.getDefault().postSticky(this.host.vendingHelper.getPendingEvent());
        }
    }
}
