package com.prileza.host;

/**
 * Passes a help request's new status.
 */
final class HelpRequestStatusTask implements Runnable {
    final HostService service;
    final int index;
    final int status;

    HelpRequestStatusTask(HostService service, int index, int status) {
        this.service = service;
        this.index = index;
        this.status = status;
    }

    @Override
    public final void run() {
        // index and status are passed on as the engine gave them; no range check is made here.
        service.helpRequestManager.onRequestStatusChanged(index, status);
    }
}
