package com.prileza.host;

/**
 * Adds an engine history event on the service thread. A guest's name is kept from its connect event (type 1) and used again for its disconnect event (type 2).
 */
final class HistoryEventTask implements Runnable {
    final HostService service;
    final long id;
    final int type;
    final String message;

    HistoryEventTask(HostService service, long id, int type, String message) {
        this.service = service;
        this.id = id;
        this.type = type;
        this.message = message;
    }

    @Override
    public final void run() {
        // cacheLabel must run before addEvent: for a disconnect (type 2) it supplies the name kept
        // from the connect (type 1).
        String label = service.historyManager.cacheLabel(id, type, message);
        service.historyManager.addEvent(new History.Event(type, label));
    }
}
