/*
 * Copies the toggle's checked state into the widget and reports it to the listener; without a
 * listener the enabled field stays unchanged even though the button flips.
 */
package com.prileza.host.widgets;

import android.view.View;
import android.widget.ToggleButton;

final class ToggleClickListener implements View.OnClickListener
{
    final ProfilePreferenceWidget widget;
    final ToggleButton button;

    ToggleClickListener(ProfilePreferenceWidget widget, ToggleButton button)
    {
        this.widget = widget;
        this.button = button;
    }

    @Override
    public final void onClick(View view)
    {
        if (widget.listener != null)
        {
            widget.enabled = button.isChecked();
            widget.listener.onProfileToggled(widget);
        }
    }
}
