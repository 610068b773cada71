package com.prileza.host;

/**
 * Starts the host again after a requested restart.
 */
final class HostRestartTask implements Runnable {
    final HostService service;

    HostRestartTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // false is the same argument that message 1 passes for a plain start.
        service.startHost(false);
    }
}
