package com.prileza.host.config;

import android.app.AlertDialog;
import android.view.View;

/**
 * OK of the log-filename dialog once the watcher has taken over its buttons: stores the entered
 * name in the preference, then closes.
 */
final class LogFilenameOkClickListener implements View.OnClickListener {

    final LogFilenameTextWatcher watcher;
    final AlertDialog dialog;

    LogFilenameOkClickListener(LogFilenameTextWatcher watcher, AlertDialog dialog) {
        this.watcher = watcher;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        String name = watcher.editText.getText().toString();
        // Setting the text stores the preference. While LogSetupSettings is resumed, that change
        // writes the configuration.
        watcher.preference.setText(name);
        dialog.dismiss();
    }
}
