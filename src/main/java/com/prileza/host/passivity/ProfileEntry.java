/*
 * Holds one profile's name, domain, error code and disabled flag; profilesFromBundle builds a list
 * of entries from a Bundle by delegating to AlarmState.fromBundle.
 */
package com.prileza.host.passivity;

import android.os.Bundle;

import java.util.ArrayList;

public final class ProfileEntry
{
    public String domain;
    public int error;
    public boolean disabled;
    public String name;

    public ProfileEntry(String name, String domain, int error, boolean disabled)
    {
        this.domain = domain;
        this.error = error;
        this.disabled = disabled;
        this.name = name;
    }

    public static ArrayList profilesFromBundle(Bundle bundle) {
    	return AlarmState.fromBundle(bundle);
    }

    @Override
    public final String toString()
    {
        return "[name = " + name + " domain = " + domain + " error = " + error + "disabled = " + disabled + "]";
    }
}
