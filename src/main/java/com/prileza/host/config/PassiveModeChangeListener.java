/*
 * Guards the passive-mode checkbox. Turning it on is refused unless Google Play services reports
 * SUCCESS. If it does not, the settings screen shows a recovery or error dialog for the returned
 * code. Turning it off is always accepted.
 */
package com.prileza.host.config;

import android.preference.Preference;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

final class PassiveModeChangeListener implements Preference.OnPreferenceChangeListener {

	final ProgramOptionsSettings settings;
	
	PassiveModeChangeListener(ProgramOptionsSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		final boolean newChecked = (Boolean) newValue;
		
		if (newChecked) {
			int playServicesErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.settings);
			if (ConnectionResult.SUCCESS != playServicesErrorCode) {
				// Do not mark newValue as checked.
				this.settings.showPlayServicesDialog(playServicesErrorCode);
				return false;
			}
		}
		
		return true;
	}

}
