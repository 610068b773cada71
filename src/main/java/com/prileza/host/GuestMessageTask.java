package com.prileza.host;

/**
 * Passes a message from the guest to the guest messages.
 */
final class GuestMessageTask implements Runnable {
    final HostService service;
    final String message;

    GuestMessageTask(HostService service, String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public final void run() {
        // The message goes to messageNotifier, not to the chat.
        service.messageNotifier.addMessage(message);
    }
}
