package com.prileza.host;

/**
 * Opens the chat when a guest starts one.
 */
final class ChatStartTask implements Runnable {
    final HostService service;

    ChatStartTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Opens the chat under the host id the service keeps in appHostId.
        service.chatNotifier.openChat(service.appHostId);
    }
}
