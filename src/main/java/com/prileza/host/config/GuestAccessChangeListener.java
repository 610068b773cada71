package com.prileza.host.config;

import android.preference.Preference;

/**
 * Accepts every change and passes the new checked state to the settings.
 */
final class GuestAccessChangeListener implements Preference.OnPreferenceChangeListener {

	final GuestAccessSecuritySettings settings;
	
	GuestAccessChangeListener(GuestAccessSecuritySettings settings) {
		this.settings = settings;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		new StringBuilder("checkbox value changed: ").append(newValue);
		GuestAccessSecuritySettings.access$200();
		
		Boolean newChecked = (Boolean) newValue;
		GuestAccessSecuritySettings.access$100(settings, newChecked);
		return true;
	}
}
