package com.prileza.host;

/**
 * Starts the host again after a requested restart.
 */
final class RefreshServiceTask implements Runnable {
    final HostService service;

    RefreshServiceTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.startHost(false);
    }
}
