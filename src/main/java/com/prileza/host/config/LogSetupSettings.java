package com.prileza.host.config;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.netop.host.v10.R;
import com.prileza.utils.XmlConfigHost;

/**
 * Log setup: whether the host logs to a local file, and the file's name (never empty). Changes are
 * written to the configuration.
 */
public class LogSetupSettings extends AbstractSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.settings_log_setup);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.log_setup_settings);

        XmlConfigHost config = new XmlConfigHost();
        try {
            ((CheckBoxPreference) findPreference("settingsLogLocally")).setChecked(config.GetLogLocally());
            EditTextPreference filenamePref = (EditTextPreference) findPreference("settingsLogFilename");
            filenamePref.setText(config.GetLogFilename());
            filenamePref.setSummary(config.GetLogFilename());
            // The watcher checks each edit of the name, which must not be empty.
            filenamePref.getEditText().addTextChangedListener(new LogFilenameTextWatcher(this, filenamePref.getEditText(), filenamePref));
        } finally {
            config.destroy();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        EditTextPreference filenamePref = (EditTextPreference) findPreference("settingsLogFilename");
        // The summary shows the current name.
        filenamePref.setSummary(filenamePref.getText());
        XmlConfigHost config = new XmlConfigHost();
        try {
            // Any key change writes both values, so the two always match what the screen shows.
            config.SetLogLocally(((CheckBoxPreference) findPreference("settingsLogLocally")).isChecked());
            config.SetLogFilename(filenamePref.getText());
            config.SaveConfig();
        } finally {
            config.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
