package com.prileza.host;

/**
 * Passes a web-connect profile's new poll status to the main view, the help invites and the About tab.
 */
final class WebConnectPollStatusTask implements Runnable {
    final HostService service;
    final String key;
    final int status;
    final int error;

    WebConnectPollStatusTask(HostService service, String key, int status, int error) {
        this.service = service;
        this.key = key;
        this.status = status;
        this.error = error;
    }

    @Override
    public final void run() {
        // All three receive the same status and error. The About tab takes them without the key.
        service.mainViewBroadcaster.onCloudProfileStatusChange(key, status, error);
        service.helpRequestManager.updateEntry(key, status, error);
        service.hostStatusNotifier.updateAccess(status, error);
    }
}
