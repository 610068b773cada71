/*
 * Runnable that posts a new VendingCheckedEvent on the default EventBus; only subscribers
 * registered at that moment receive it.
 */
package com.prileza.host;

import de.greenrobot.event.EventBus;

import com.prileza.host.purchase.VendingCheckedEvent;

final class HostEventPostRunnable implements Runnable
{
    final Host host;
    
    HostEventPostRunnable(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void run() {
        EventBus.getDefault().post(new VendingCheckedEvent());
    }
}
