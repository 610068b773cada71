/*
 * Logs each new value of the prompt-password checkbox and forwards it to
 * GuestAccessSecuritySettings. It always accepts the change, so the box updates.
 */
package com.prileza.host.config;

import android.preference.Preference;

final class GuestAccessChangeListener implements Preference.OnPreferenceChangeListener {

	final GuestAccessSecuritySettings settings;
	
	GuestAccessChangeListener(GuestAccessSecuritySettings settings) {
		this.settings = settings;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		GuestAccessSecuritySettings.log("checkbox value changed: " + newValue);
		
		Boolean newChecked = (Boolean) newValue;
		GuestAccessSecuritySettings.onPromptPasswordChanged(settings, newChecked);
		return true;
	}
}
