package com.prileza.host;

/**
 * Marks the chat as ended by the guest.
 */
final class ChatEndTask implements Runnable {
    final HostService service;

    ChatEndTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // There is no endChat call here, unlike message 18, because the guest already ended the
        // chat.
        service.chatNotifier.resetChatState();
    }
}
