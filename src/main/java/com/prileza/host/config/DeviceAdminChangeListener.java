/*
 * Decides what happens when the device-admin checkbox is toggled. Checking it never ticks the box
 * directly. Without enterprise enabled, it starts the add-admin activity with request code 3. With
 * enterprise enabled but not active, it starts a license check. Only when both are set does it
 * accept the change. Unchecking removes the admin and is accepted.
 */
package com.prileza.host.config;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.netop.host.v10.R;
import com.prileza.host.Branding;
import com.prileza.host.Settings;
import com.prileza.host.enterprise.EnterpriseHelper;

final class DeviceAdminChangeListener implements Preference.OnPreferenceChangeListener {

	final ProgramOptionsSettings settings;
	
	DeviceAdminChangeListener(ProgramOptionsSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		final boolean checkBoxIsChecked = (Boolean) newValue;
		final Context context = this.settings.getApplicationContext();
		
		if (checkBoxIsChecked) {
			boolean availableLicense;
			boolean activeLicense;
			availableLicense = !Settings.isEnterpriseEnabled(context);
			activeLicense = !Settings.isEnterpriseActive(context);

			if (availableLicense) {
				final Intent i = EnterpriseHelper.createAddAdminIntent(context, Branding.formatWithCompanyName(context, R.string.edm_receiver_explanation_fmt));
				this.settings.startActivityForResult(i, 3);
			} else if (activeLicense) {
				EnterpriseHelper.checkLicense(context, false);
			} else {
				return true;
			}
			
			// Returning false leaves the box unchecked; LicenseStatusReceiver ticks it later when
			// the license broadcast reports success.
			return false;
		} else {
			EnterpriseHelper.getInstance(context).removeAdmin();
		}

		return true;
	}

}
