package com.prileza.host;

/**
 * Shows a communication profile the engine opened, with its connection count.
 */
final class ProfileOpenedTask implements Runnable {
    final HostService service;
    final String profileName;
    final int connectionCount;

    ProfileOpenedTask(HostService service, String profileName, int connectionCount) {
        this.service = service;
        this.profileName = profileName;
        this.connectionCount = connectionCount;
    }

    @Override
    public final void run() {
        // The count is shown as the engine reported it when the profile opened.
        service.mainViewBroadcaster.addRunningProfile(profileName, connectionCount);
    }
}
