/*
 * Callbacks a profile row sends when its toggle or its body is clicked.
 */
package com.prileza.host.widgets;

public interface ProfileActionListener
{
    public abstract void onProfileToggled(ProfilePreferenceWidget preference);
    public abstract void onProfileClicked(ProfilePreferenceWidget preference);
}
