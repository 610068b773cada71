package com.prileza.host.config;

import android.content.SharedPreferences;

import com.prileza.host.HostService;

/**
 * Saves the general options whenever one of them changes while the screen is resumed; a new
 * wake-up mode goes to the service, a new host-side zoom to the engine.
 */
final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final ProgramOptionsSettings settings;

    PrefsChangeListener(ProgramOptionsSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every change saves all options first. Only the two keys below are passed on.
        ProgramOptionsSettings.savePreferences(settings);
        if ("allowPassiveMode".equals(key)) {
            settings.sendToService(86);
        } else if ("settingsHostSideZoom".equals(key)) {
            // A missing value counts as zoom on.
            HostService.changeScreenDriverZoom(sharedPreferences.getBoolean(key, true));
        }
    }
}
