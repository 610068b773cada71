package com.prileza.host;

/**
 * Passes a chat line from the guest to the chat.
 */
final class ChatMessageTask implements Runnable {
    final HostService service;
    final String message;

    ChatMessageTask(HostService service, String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public final void run() {
        // The line is passed on unchanged, with no filtering of null or empty text.
        service.chatNotifier.onIncomingMessage(message);
    }
}
