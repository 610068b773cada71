package com.prileza.host;

/**
 * Shows a web-connect (myCloud) profile the engine opened and adds its domain for help invites.
 */
final class WebConnectOpenedTask implements Runnable {
    final HostService service;
    final String key;
    final String name;
    final String domain;

    WebConnectOpenedTask(HostService service, String key, String name, String domain) {
        this.service = service;
        this.key = key;
        this.name = name;
        this.domain = domain;
    }

    @Override
    public final void run() {
        // The same key names the profile in the main view and the help invites, so later status
        // updates reach both.
        service.mainViewBroadcaster.addCloudProfile(key, name, domain);
        service.helpRequestManager.addEntry(key, name, domain);
    }
}
