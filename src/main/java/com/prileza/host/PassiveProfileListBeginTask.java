package com.prileza.host;

/**
 * Starts a new passive profile list from the engine.
 */
final class PassiveProfileListBeginTask implements Runnable {
    final HostService service;

    PassiveProfileListBeginTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Later entry tasks add to the list this begins.
        service.passivityManager.initProfiles();
    }
}
