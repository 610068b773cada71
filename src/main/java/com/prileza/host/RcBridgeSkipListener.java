package com.prileza.host;

import android.content.DialogInterface;

/**
 * Skip button of the RcBridge add-on dialog: the start goes on without the add-on.
 */
final class RcBridgeSkipListener implements DialogInterface.OnClickListener {
    final Host host;

    RcBridgeSkipListener(Host host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Skipping is handled as a dismissal, so the start goes on the same way.
        host.onDialogDismiss();
    }
}
