package com.prileza.host.config;

import android.content.SharedPreferences;

/**
 * Saves the general options whenever one of them changes while the screen is resumed.
 */
final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final ProgramOptionsSettings settings;

    PrefsChangeListener(ProgramOptionsSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ProgramOptionsSettings.savePreferences(settings);
    }
}
