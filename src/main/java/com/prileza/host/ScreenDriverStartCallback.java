package com.prileza.host;

/**
 * Receives the screen driver the bridge connection found (mode 0 none, 1 bridge, 2 Samsung),
 * hands it to the engine and opens the host's threads.
 */
final class ScreenDriverStartCallback extends ScreenDriverCallback {
    final HostService service;
    final boolean fromNotify;

    ScreenDriverStartCallback(HostService service, boolean fromNotify) {
        this.service = service;
        this.fromNotify = fromNotify;
    }

    @Override
    final void onResult(int mode, int fd, long samsungHandle) {
        // The driver is given to the engine before openThreads, so the threads start with it in
        // place.
        AppHost.initScreenDriver(mode, fd, samsungHandle);
        service.openThreads(fromNotify);
    }
}
