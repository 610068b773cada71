/*
 * Forwards a click on a profile row's body to the widget's listener, and does nothing when no
 * listener is set.
 */
package com.prileza.host.widgets;

import android.view.View;

final class ProfileRowClickListener implements View.OnClickListener
{
    final ProfilePreferenceWidget widget;

    ProfileRowClickListener(ProfilePreferenceWidget widget)
    {
        this.widget = widget;
    }

    @Override
    public final void onClick(View view)
    {
        if (widget.listener != null)
        {
            widget.listener.onProfileClicked(widget);
        }
    }
}
