package com.prileza.host;

/**
 * The management binder: the host name is the host id that HostService last reported (the engine's
 * own name before that), and the host runs while its status is listening (3) or connected (4).
 */
final class HostNameProvider extends HostManagementStub {
    final HostManagementService service;

    HostNameProvider(HostManagementService managementService) {
        this.service = managementService;
    }

    @Override
    public final String getInfo() {
        String name = HostManagementService.hostName;
        // A null hostName falls back to the engine's name, which is asked for on each call.
        return name != null ? name : HostManagementService.nativeGetHostName();
    }

    @Override
    public final boolean isRunning() {
        // Any value other than 3 or 4 counts as not running.
        return HostManagementService.hostPort == 3 || HostManagementService.hostPort == 4;
    }
}
