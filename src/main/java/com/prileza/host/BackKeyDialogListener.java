package com.prileza.host;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back key on the RcBridge add-on dialog: closes it and drops the pending start.
 */
final class BackKeyDialogListener implements DialogInterface.OnKeyListener {
    final Host host;

    BackKeyDialogListener(Host host) {
        this.host = host;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Other keys return false, so the dialog handles them as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        Host.log("rcbridge dialog closed with the back key");
        // Drops the pending start so that closing the dialog does not go on with it.
        Host.clearResumeServiceInitialization();
        dialog.dismiss();
        // True marks the back key as consumed.
        return true;
    }
}
