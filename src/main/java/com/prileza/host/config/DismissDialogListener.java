/*
 * Button handler that closes the dialog stored in the settings' dialog field, whichever button was
 * pressed and whatever dialog is passed in.
 */
package com.prileza.host.config;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

	final AbstractSettings settings;
	
	DismissDialogListener(AbstractSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		settings.dialog.dismiss();
	}

}
