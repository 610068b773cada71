package com.prileza.host;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Asks Wi-Fi to reconnect when the engine lost its network.
 */
final class WifiReconnectTask implements Runnable {
    final HostService service;

    WifiReconnectTask(HostService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Looked up on each run.
        WifiManager manager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);

        // The result of reconnect is not checked, so a refused request goes unnoticed.
        manager.reconnect();
    }
}
