package com.prileza.host;

import a.a.a.c;

import com.prileza.host.events.VendingCheckedEvent;

/**
 * Posts a VendingCheckedEvent on the event bus when run.
 */
final class HostEventPostRunnable implements Runnable
{
    final Host host;
    
    HostEventPostRunnable(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void run() {
        c.a().d(new VendingCheckedEvent());
    }
}
