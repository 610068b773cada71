package com.prileza.host;

/**
 * Withdraws the confirm-access request of a session the guest cancelled.
 */
final class ConfirmAccessCancelTask implements Runnable {
    final HostService service;
    final long sessionId;

    ConfirmAccessCancelTask(HostService service, long sessionId) {
        this.service = service;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        // The session id names which pending confirm-access request is withdrawn.
        service.accessConfirmer.cancelForSession(sessionId);
    }
}
