/*
 * Saves the encryption settings whenever any shared preference changes; the changed key is not
 * inspected, so every change triggers a full save.
 */
package com.prileza.host.config;

import android.content.SharedPreferences;

final class EncryptionPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	final EncryptionSettings settings;
	
	EncryptionPrefsListener(EncryptionSettings settings) {
		this.settings = settings;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		EncryptionSettings.savePreferences(settings);
	}

}
