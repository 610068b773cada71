package com.prileza.host;

/**
 * Ends the engine's passive profile list and starts the passive profiles.
 */
final class PassivityEnableTask implements Runnable {
    final HostService service;

    PassivityEnableTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.passivityManager.startPassiveProfiles();
    }
}
