package com.prileza.host.config;

import android.app.AlertDialog;
import android.view.View;

/**
 * Cancel of the log-filename dialog: clears the field error, then closes.
 */
final class LogFilenameCancelClickListener implements View.OnClickListener {

    final LogFilenameTextWatcher watcher;
    final AlertDialog dialog;

    LogFilenameCancelClickListener(LogFilenameTextWatcher watcher, AlertDialog dialog) {
        this.watcher = watcher;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The field is kept by the watcher, so an error left on it would show again the next time.
        watcher.editText.setError(null);
        dialog.dismiss();
    }
}
