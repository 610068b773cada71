package com.prileza.rootbridge;

import android.os.IBinder;

/**
 * A client that passed the access check, cached by its binder; a dead client drops out of the
 * cache, and when none is left the idle check is armed again.
 */
final class ClientRecord implements IBinder.DeathRecipient {

    final RootBridgeService owner;
    final IBinder binder;
    final int uid;

    ClientRecord(RootBridgeService owner, IBinder binder, int uid) {
        this.owner = owner;
        this.binder = binder;
        this.uid = uid;
    }

    final void unlink() {
        binder.unlinkToDeath(this, 0);
    }

    public final void binderDied() {
        boolean empty;
        synchronized (owner.clients) {
            if (owner.clients.get(binder) == this) {
                owner.clients.remove(binder);
            }
            empty = owner.clients.isEmpty();
        }
        if (empty) {
            owner.scheduleIdleCheck();
        }
    }
}
