package com.prileza.host;

import android.content.DialogInterface;

/**
 * Download button of the RcBridge add-on dialog: installs the add-on, or tells that the download
 * could not start.
 */
final class RcBridgeDownloadListener implements DialogInterface.OnClickListener {
    final Host host;

    RcBridgeDownloadListener(Host host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // This is marked before the install attempt, so it stays set even when the download cannot
        // start.
        Host.markRcbridgeInstalledFromMainActivity();
        // A false result means the download did not start, and the user is told.
        if (!Host.installRcBridge(host, host.rcbridgeAddedReceiver, Host.class)) {
            host.showRcBridgeDownloadFailed();
        }
    }
}
