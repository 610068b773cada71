/*
 * Validates the log filename as it is typed: an empty name puts an error on the field and disables
 * the dialog's OK button. On each edit it also sets LogFilenameOkClickListener and
 * LogFilenameCancelClickListener on the dialog's buttons, each built with this watcher and the
 * dialog. Doing so replaces the dialog's default close-on-click handling for those two buttons.
 * The other TextWatcher callbacks are empty.
 */
package com.prileza.host.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.netop.host.v10.R;

final class LogFilenameTextWatcher implements TextWatcher {
    final LogSetupSettings settings;
    final EditText editText;
    final EditTextPreference preference;

    LogFilenameTextWatcher(LogSetupSettings settings, EditText editText, EditTextPreference preference) {
        this.settings = settings;
        this.editText = editText;
        this.preference = preference;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Starts as valid, and only an empty string as judged by TextUtils.isEmpty flips it; a
        // single space, for example, counts as valid.
        Boolean filenameIsValid = true;

        String newName = editText.getText().toString();
        if (TextUtils.isEmpty(newName)) {
            Resources res = settings.getResources();
            filenameIsValid = false;
            String message = res.getString(R.string.settings_log_filename_empty);
            editText.setError(message);
        }

        // getDialog() returns null while no dialog is showing; only the field error is set then.
        AlertDialog alertDialog = (AlertDialog) preference.getDialog();
        if (alertDialog != null) {
            // Positive button
            final Button ok = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            ok.setEnabled(filenameIsValid);

            final LogFilenameOkClickListener okListener = new LogFilenameOkClickListener(this, alertDialog);
            ok.setOnClickListener(okListener);

            // Negative button
            final Button cancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            cancel.setOnClickListener(new LogFilenameCancelClickListener(this, alertDialog));
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
