package com.prileza.host;

/**
 * The ConfigHost that Host hands to WebConfigService: passes each status of the web configuration
 * to the Host screen that is showing, if any.
 */
final class HostCallbackBridge implements ConfigHost {
    /**
     * Static, so one screen at a time gets statuses; with null they are dropped until a screen is
     * set.
     */
    private static Host host;

    static void setHost(Host current) {
        host = current;
    }

    @Override
    public ConfigStore getConfigStore() {
        // A new store on each call; the store has no fields, so there is no state to share.
        return new HostConfigStore();
    }

    @Override
    public void notifyStatus(int status) {
        if (host != null) {
            host.onWebConfigStatus(status);
        }
    }
}
