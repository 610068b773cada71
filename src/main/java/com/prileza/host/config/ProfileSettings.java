package com.prileza.host.config;

import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.netop.host.v10.R;
import com.prileza.host.widgets.ProfileActionListener;
import com.prileza.host.widgets.ProfilePreferenceWidget;
import com.prileza.host.widgets.ProfileType;
import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.XmlTagInstance;

/**
 * The communication profiles of the configuration, one row each with name, type and state and an
 * enable toggle, which is saved at once. Tapping a myCloud row shows its settings
 * (cloud_profile_settings) through CloudProfileSettings, or CloudProfileDomainSettings when the
 * profile belongs to a myCloud domain; they are saved when the screen pauses or goes back to the
 * list. Each save is passed on to the service, for the wake-up mode's profiles.
 */
public class ProfileSettings extends AbstractSettings implements ProfileActionListener {

    /**
     * Opened once and kept until onDestroy, so toggles and profile edits change the same in-memory
     * configuration.
     */
    private XmlConfigHost config;
    private CloudProfileSettings cloudSettings;
    private XmlTagInstance cloudInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.settings_profiles);
        super.onCreate(savedInstanceState);
        config = new XmlConfigHost();
        showProfiles();
    }

    /**
     * The key of each row is its connection index.
     */
    private void showProfiles() {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        // The index is not compacted when a row is skipped, so each key stays a valid
        // GetConnection index.
        for (int i = 0; i < config.GetNumConnections(); i++) {
            XmlTagInstance instance = config.GetConnection(i);
            ProfileType type;
            try {
                type = ProfileType.fromValue(instance.getId());
            } catch (IllegalArgumentException e) {
                // Profiles of an unknown type get no row.
                continue;
            }
            boolean enabled = instance.getEnabledAttr();
            String detail = getString(R.string.profile_type_and_status_fmt, type.label,
                    getString(enabled ? R.string.profile_status_enabled : R.string.profile_status_disabled));
            ProfilePreferenceWidget row = new ProfilePreferenceWidget(this, instance.getNameAttr(), detail, type, enabled);
            row.setKey(Integer.toString(i));
            row.setListener(this);
            screen.addPreference(row);
        }
        setPreferenceScreen(screen);
    }

    @Override
    public void onProfileToggled(ProfilePreferenceWidget preference) {
        // The key is the connection index set in showProfiles.
        config.GetConnection(Integer.parseInt(preference.getKey())).setEnabledAttr(preference.getEnabled());
        config.SaveConfig();
        sendToService(87);
        // Rebuilt so the row's detail text shows the new state.
        showProfiles();
    }

    @Override
    public void onProfileClicked(ProfilePreferenceWidget preference) {
        // Only myCloud profiles have settings of their own here.
        if (preference.getType() != ProfileType.CLOUD)
            return;
        // Kept so saveCloudSettings writes back to the same connection.
        cloudInstance = config.GetConnection(Integer.parseInt(preference.getKey()));
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        addPreferencesFromResource(R.xml.cloud_profile_settings);
        PreferenceCategory category = (PreferenceCategory) findPreference("cloud_profile");
        // A profile with no domain gets the plain settings; one with a domain gets the domain
        // variant.
        if (TextUtils.isEmpty(cloudInstance.getDomainAttr()))
            cloudSettings = new CloudProfileSettings(category, preference.getType());
        else
            cloudSettings = new CloudProfileDomainSettings(category, preference.getType());
        cloudSettings.populateFromInstance(cloudInstance);
    }

    private void saveCloudSettings() {
        // Null while the list is shown, so there is nothing to save.
        if (cloudSettings != null) {
            cloudSettings.saveToInstance(cloudInstance);
            config.SaveConfig();
            sendToService(87);
        }
    }

    @Override
    public void onBackPressed() {
        // From the list, back leaves the screen; from a profile's settings, it returns to the
        // list.
        if (cloudSettings == null) {
            super.onBackPressed();
            return;
        }
        saveCloudSettings();
        cloudSettings = null;
        showProfiles();
    }

    @Override
    protected void onPause() {
        // Saves without leaving the profile's settings, so they are still shown after resuming.
        saveCloudSettings();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        config.destroy();
        super.onDestroy();
    }
}
