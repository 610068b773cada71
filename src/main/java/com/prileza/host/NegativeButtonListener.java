package com.prileza.host;

import android.content.DialogInterface;

/**
 * Skip button of the RcBridge add-on dialog: the start goes on without the add-on.
 */
final class NegativeButtonListener implements DialogInterface.OnClickListener {
    final Host host;

    NegativeButtonListener(Host host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.onDialogDismiss();
    }
}
