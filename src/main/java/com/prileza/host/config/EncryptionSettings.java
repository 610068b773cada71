package com.prileza.host.config;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.netop.host.v10.R;
import com.prileza.utils.XmlConfigHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The encryption types the host allows, one box each (encryption_0 ... encryption_6 in the order of
 * XmlConfigHost.getEncryptionsAllowed); any change is written to the configuration.
 */
public class EncryptionSettings extends AbstractSettings {

    /**
     * Must match the boxes in encryption_settings and the size of getEncryptionsAllowed. A shorter
     * list makes flags.get throw in onCreate.
     */
    private static final int TYPES = 7;

    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new EncryptionPrefsListener(this);

    // Writes the boxes to the configuration.
    static void savePreferences(EncryptionSettings settings) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        List flags = new ArrayList();
        for (int i = 0; i < TYPES; i++) {
            // A box never stored counts as not allowed.
            flags.add(prefs.getBoolean("encryption_" + i, false));
        }
        XmlConfigHost config = new XmlConfigHost();
        try {
            config.setEncryptionsAllowed(flags);
            config.SaveConfig();
        } finally {
            // The configuration is released even when saving throws.
            config.destroy();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.settings_encryption);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.encryption_settings);

        List flags;
        XmlConfigHost config = new XmlConfigHost();
        try {
            flags = config.getEncryptionsAllowed();
        } finally {
            config.destroy();
        }
        for (int i = 0; i < TYPES; i++) {
            ((CheckBoxPreference) findPreference("encryption_" + i)).setChecked((Boolean) flags.get(i));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Changes save only while the screen is resumed.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onPause();
    }
}
