/*
 * Handles the access-password dialog's Cancel button by clearing any validation error left on the
 * watched field and then closing the dialog itself. Setting this listener replaces the button's
 * default handler, so the dialog closes only through this explicit dismiss.
 */
package com.prileza.host.config;

import android.app.AlertDialog;
import android.view.View;

final class AccessPasswordCancelClickListener implements View.OnClickListener {

    final AccessPasswordTextWatcher watcher;
    final AlertDialog dialog;

    AccessPasswordCancelClickListener(AccessPasswordTextWatcher watcher, AlertDialog dialog) {
        this.watcher = watcher;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
		watcher.editText.setError(null);
		dialog.dismiss();
    }
}
