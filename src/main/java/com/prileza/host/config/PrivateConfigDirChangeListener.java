/*
 * Reacts to the private-config-directory checkbox by moving host.xml and host.lic into private
 * storage when it is checked, or back to the SD card when it is cleared. It then commits the new
 * value synchronously to the "prefsMultiprocess" file, opened with MODE_MULTI_PROCESS, and accepts
 * the change.
 */
package com.prileza.host.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.prileza.utils.common.AppDirs;

final class PrivateConfigDirChangeListener implements Preference.OnPreferenceChangeListener {
	final ProgramOptionsSettings settings;

	PrivateConfigDirChangeListener(ProgramOptionsSettings settings) {
		this.settings = settings;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		final boolean newChecked = (Boolean) newValue;

		if (newChecked) {
			AppDirs.moveFileToPrivate("host.xml");
			AppDirs.moveFileToPrivate("host.lic");
		} else {
			AppDirs.moveFileToSdcard("host.xml");
			AppDirs.moveFileToSdcard("host.lic");
		}

		SharedPreferences prefs = this.settings.getSharedPreferences("prefsMultiprocess",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("settingsPrivateConfigDir", newChecked);
		edit.commit();

		return true;
	}
}
