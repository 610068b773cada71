/*
 * Handles the guest-access confirmation dialog's buttons. The negative button reopens the editor
 * of the "access_password" entry and the positive button applies the settings. The neutral button,
 * or any other value, does nothing.
 */
package com.prileza.host.config;

import android.content.DialogInterface;

import com.prileza.host.widgets.AccessPasswordEditPreference;

final class GuestAccessDialogClickListener implements DialogInterface.OnClickListener {

	final GuestAccessSecuritySettings settings;

    GuestAccessDialogClickListener(GuestAccessSecuritySettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                AccessPasswordEditPreference pref = (AccessPasswordEditPreference) settings.findPreference("access_password");
                pref.showPasswordDialog();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                settings.applySettings();
                break;
            default:
                break;
        }
    }
}
