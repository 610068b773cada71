/*
 * Moves one cloud profile's enabled flag and name between an XmlTagInstance and the entries of a
 * single preference category. When Branding enables push notifications, it moves the
 * push-notification flag as well. populateFromInstance fills the entries and saveToInstance reads
 * the edits back. Both look every entry up by key on each call, so the category passed to the
 * constructor must already hold those keys.
 */
package com.prileza.host.config;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.prileza.host.Branding;
import com.prileza.host.widgets.ProfileType;
import com.prileza.utils.XmlTagInstance;

/**
 * Binds one cloud profile's preference category to an XmlTagInstance. The push-notification entry
 * exists only when isPushNotificationEnabled() is true.
 */
public class CloudProfileSettings {

	ProfileType profileType;
	/**
	 * Shared with subclasses, which remove or read their own entries by key in this same category.
	 */
	protected PreferenceCategory category;

	public CloudProfileSettings(PreferenceCategory category, ProfileType profileType) {
		this.profileType = profileType;
		this.category = category;
		// The entry is removed at construction when push is off; populate and save then skip it
		// behind the same Branding check plus a null test.
		if (!Branding.isPushNotificationEnabled()) {
			final Preference pref = category.findPreference("cloud_profile_push_notifications");
			if (pref != null)
				category.removePreference(pref);
		}
	}

	public final String getProfileName() {
		final EditTextPreference nameEditPref = (EditTextPreference) this.category.findPreference("cloud_profile_name");
		return nameEditPref.getText();
	}

	public void populateFromInstance(XmlTagInstance instance) {
		final Boolean enabled = instance.getEnabledAttr();
		final String profileName = instance.getNameAttr();
		instance.getDomainAttr();

		CheckBoxPreference checkPref;
		EditTextPreference editPref;

		checkPref = (CheckBoxPreference) this.category.findPreference("cloud_profile_enabled");
		checkPref.setChecked(enabled);

		editPref = (EditTextPreference) this.category.findPreference("cloud_profile_name");
		editPref.setText(profileName);
		// The summary mirrors the name, so the stored name is visible without opening the editor.
		editPref.setSummary(profileName);

		if (Branding.isPushNotificationEnabled()) {
			checkPref = (CheckBoxPreference) category.findPreference("cloud_profile_push_notifications");
			if (checkPref != null)
				checkPref.setChecked(instance.getUsePushNotifications());
		}
	}

	public void saveToInstance(XmlTagInstance instance) {
		CheckBoxPreference checkPref;
		EditTextPreference editPref;

		checkPref = (CheckBoxPreference) this.category.findPreference("cloud_profile_enabled");
		final Boolean enabled = checkPref.isChecked();

		editPref = (EditTextPreference) this.category.findPreference("cloud_profile_name");
		final String profileName = editPref.getText();

		instance.setEnabledAttr(enabled);
		instance.setNameAttr(profileName);

		// If push is off or the entry is gone, setUsePushNotifications is not called and the
		// instance keeps its previous value.
		if (Branding.isPushNotificationEnabled()) {
			checkPref = (CheckBoxPreference) category.findPreference("cloud_profile_push_notifications");
			if (checkPref != null)
				instance.setUsePushNotifications(checkPref.isChecked());
		}
	}

}
