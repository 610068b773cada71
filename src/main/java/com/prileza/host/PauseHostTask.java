package com.prileza.host;

/**
 * Stops the host when the engine asks to pause it.
 */
final class PauseHostTask implements Runnable {
    final HostService service;

    PauseHostTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // A pause goes through the same doStop as other stops, with false.
        service.doStop(false);
    }
}
