/*
 * Profile kinds, each with a localized label, a small code and an XML tag value, plus lookups by
 * tag value or by label.
 */
package com.prileza.host.widgets;

import com.netop.host.v10.R;
import com.prileza.app.CurrentApplication;
import com.prileza.utils.XmlTagInstance;

public enum ProfileType {
    CLOUD(R.string.cloud_profile, 0, XmlTagInstance.TAG_PROFILE_CLOUD),
    TCP(R.string.tcp_profile, 1, XmlTagInstance.TAG_PROFILE_TCP),
    UDP(R.string.udp_profile, 2, XmlTagInstance.TAG_PROFILE_UDP);

    public int code;
    public int value;
    public String label;

    /**
     * Runs when the enum class initializes, so the application context must already exist, and the
     * labels use the locale in effect at that moment.
     */
    private ProfileType(int resourceId, int code, int value)
    {
        label = CurrentApplication.getAppContext().getResources().getString(resourceId);
        this.code = code;
        this.value = value;
    }

    public static ProfileType fromValue(int value) {
        ProfileType types[] = values();
        int numTypes = types.length;
        for(int i = 0; i < numTypes; i++) {
            ProfileType type = types[i];
            if(type.value == value)
                return type;
        }

        // A value that matches none of the three tags throws, with the value as the message.
        throw new IllegalArgumentException(String.valueOf(value));
    }

    public static ProfileType fromLabel(String label) {
        ProfileType types[] = values();
        int numTypes = types.length;
        for(int i = 0; i < numTypes; i++) {
            ProfileType type = types[i];
            if(type.label.equals(label))
                return type;
        }

        // Matching is exact against the localized label; a null label matches nothing and throws
        // with the message "null".
        throw new IllegalArgumentException(String.valueOf(label));
    }

}
