/*
 * Idle-quit check: under the owner's client-map lock it tests whether no clients are cached, and
 * if so it tears the owner down and quits the running thread's looper.
 */
package com.prileza.rootbridge;

import android.os.Looper;

final class IdleQuitTask implements Runnable {

    final RootBridgeService owner;
    
    IdleQuitTask(RootBridgeService service) {
        owner = service;
    }
    
    public final void run() {
        // quit if no clients connected
        boolean idle;
        synchronized (owner.clients) {
            idle = owner.clients.size() == 0;
        }
        if (idle) {
            owner.onDestroy();
            Looper.myLooper().quit();
        }
    } // run

}
