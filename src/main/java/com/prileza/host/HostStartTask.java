package com.prileza.host;

/**
 * Starts the host again for myCloud tickets that arrived while it was stopping.
 */
final class HostStartTask implements Runnable {
    final HostService service;

    HostStartTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Passes true; message 1 and HostRestartTask call startHost(false) instead.
        service.startForMyCloudTicket(true);
    }
}
