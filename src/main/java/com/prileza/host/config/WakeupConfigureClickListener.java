/*
 * Configure button of dialog 5. It closes that dialog and discards any cached dialog 4, so that
 * showDialog rebuilds dialog 4 through onCreateDialog with this bundle's Play services status.
 */
package com.prileza.host.config;

import android.content.DialogInterface;
import android.os.Bundle;

final class WakeupConfigureClickListener implements DialogInterface.OnClickListener {

	final ProgramOptionsSettings settings;
	final Bundle bundle;
	
	WakeupConfigureClickListener(ProgramOptionsSettings settings, Bundle bundle) {
		this.settings = settings;
		this.bundle = bundle;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		settings.removeDialog(4);
		settings.showDialog(4, this.bundle);
	}

}
