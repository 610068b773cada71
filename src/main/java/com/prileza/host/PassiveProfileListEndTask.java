package com.prileza.host;

/**
 * Ends the engine's passive profile list and starts the passive profiles.
 */
final class PassiveProfileListEndTask implements Runnable {
    final HostService service;

    PassiveProfileListEndTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Passive profiles start only after the whole list has been added.
        service.passivityManager.startPassiveProfiles();
    }
}
