/*
 * Variant of the cloud profile settings for domain-based profiles. After the base constructor has
 * trimmed the category, it also removes the editable account, password, URL, polling-interval and
 * domain entries. On populate it shows the instance's domain as the summary of the read-only
 * "domain_name_ro" entry.
 */
package com.prileza.host.config;

import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.prileza.host.widgets.ProfileType;
import com.prileza.utils.XmlTagInstance;

public final class CloudProfileDomainSettings extends CloudProfileSettings {
	public CloudProfileDomainSettings(PreferenceCategory category, ProfileType profileType) {
		super(category, profileType);
		final String[] keys = new String[] { "account_name", "password", "url", "polling_interval", "domain_name" };
		Preference pref;
		for (String key : keys) {
			pref = category.findPreference(key);
			// Keys that are already absent from the category are skipped.
			if (pref != null)
				category.removePreference(pref);
		}
	}

	@Override
	public final void populateFromInstance(XmlTagInstance instance) {
		super.populateFromInstance(instance);
		final String domain = instance.getDomainAttr();
		Preference pref;
		pref = category.findPreference("domain_name_ro");
		pref.setSummary(domain);
	}

}
