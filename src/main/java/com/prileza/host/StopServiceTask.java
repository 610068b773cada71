package com.prileza.host;

/**
 * Stops the host when the engine asks to pause it.
 */
final class StopServiceTask implements Runnable {
    final HostService service;

    StopServiceTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.doStop(false);
    }
}
