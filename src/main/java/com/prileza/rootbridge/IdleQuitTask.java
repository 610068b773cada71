package com.prileza.rootbridge;

import android.os.Looper;

final class IdleQuitTask implements Runnable {

    final RootBridgeService owner;
    
    IdleQuitTask(RootBridgeService service) {
        owner = service;
    }
    
    public final void run() {
        // quit if no clients connected
        boolean working;
        synchronized (owner.clients) {
            // A true value here means the cache is empty, not that the service is working.
            working = owner.clients.size() == 0;
        }
        if (working) {
            // This must run on the service's looper thread, because myLooper() quits the looper of
            // the current thread.
            owner.onDestroy();
            Looper.myLooper().quit();
        }
    } // run

}
