/*
 * Revalidates the access password after every edit and keeps the open dialog's buttons in step
 * with the result. OK is enabled only while GuestAccessSecuritySettings.validatePassword accepts
 * the field. Cancel gets a handler that clears the field's error before closing. The other two
 * TextWatcher callbacks do nothing.
 */
package com.prileza.host.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.prileza.host.widgets.AccessPasswordEditPreference;

final class AccessPasswordTextWatcher implements TextWatcher {

	final GuestAccessSecuritySettings settings;
	final EditText editText;
	final AccessPasswordEditPreference preference;
	
	AccessPasswordTextWatcher(GuestAccessSecuritySettings settings, EditText editText, AccessPasswordEditPreference preference) {
		this.settings = settings;
		this.editText = editText;
		this.preference = preference;
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
		Boolean passwordIsValid = this.settings.validatePassword(this.editText);
		
		final AlertDialog alertDialog = (AlertDialog) this.preference.getDialog();
		// getDialog() returns null while the preference's dialog is not showing, so edits made
		// then only run validation.
		if (alertDialog != null) {
			final Button ok = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			ok.setEnabled(passwordIsValid);

			final Button cancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			// A new listener is set on each edit, and the latest one replaces the earlier one.
			cancel.setOnClickListener(new AccessPasswordCancelClickListener(this, alertDialog));
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
