package com.prileza.host;

/**
 * Marks the chat as ended by the guest.
 */
final class ChannelStopTask implements Runnable {
    final HostService service;

    ChannelStopTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.chatNotifier.resetChatState();
    }
}
