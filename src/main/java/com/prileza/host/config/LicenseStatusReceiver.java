/*
 * One-shot receiver for the enterprise license-status broadcast, registered after the add-admin
 * activity returns OK. It maps the reported status and error code onto the device-admin checkbox
 * and a result dialog. It then unregisters itself and clears the settings' reference to it.
 */
package com.prileza.host.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import com.prileza.host.enterprise.EnterpriseHelper;

final class LicenseStatusReceiver extends BroadcastReceiver {

	final ProgramOptionsSettings settings;
	
	LicenseStatusReceiver(ProgramOptionsSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("edm.intent.action.license.status".equals(action)) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				String status = extras.getString("edm.intent.extra.license.status");
				// A missing status counts as "error" and a missing code defaults to 9999, so
				// incomplete extras take the failure branch.
				if (status == null)
					status = "error";
				int errorCode = extras.getInt("edm.intent.extra.license.errorcode", 9999);

				final CheckBoxPreference adminPrefs = (CheckBoxPreference) settings.findPreference("settingsDeviceAdmin");
				// Code 0 with any status other than "success" matches neither branch and leaves
				// the checkbox as it is.
				if ((errorCode == 0) && status.equals("success")) {
					adminPrefs.setChecked(true);

					settings.showDialog(2);
				} else if (errorCode != 0) {
					// disable and report the reason
					adminPrefs.setChecked(false);
					// Code 601 still unchecks the box and removes the admin, but shows no dialog
					// 1.
					if (errorCode != 601) {
						final Bundle args = new Bundle();
						final String reason = EnterpriseHelper.licenseErrorMessage(errorCode);
						args.putString("reason", reason);

						settings.showDialog(1, args);
					}
					EnterpriseHelper.getInstance(context).removeAdmin();
				}
			}

			// Clearing the field stops onStop from unregistering the receiver a second time, which
			// Android rejects with an exception.
			settings.unregisterReceiver(this);
			settings.licenseReceiver = null;
		}
	}

}
