/*
 * Handles clicks on the help-invite settings screen. The save button sends the settings through
 * HelpInviteSettings.sendSettings, and every click, save or not, then finishes the activity.
 */
package com.prileza.host;

import android.view.View;

import com.netop.host.v10.R;

final class SaveHelpInviteClickListener implements View.OnClickListener {
    final HelpInviteSettings settings;

    SaveHelpInviteClickListener(HelpInviteSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.btnSave) {
            HelpInviteSettings.sendSettings(this.settings);
        }
        this.settings.finish();
    }
}
