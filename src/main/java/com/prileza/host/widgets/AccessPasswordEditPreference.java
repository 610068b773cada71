/*
 * Edit-text preference for setting an access password. The dialog's OK button is enabled through
 * GuestAccessSecuritySettings validation, the entered text goes to those settings on OK, and the
 * field is cleared after every close. setSecuritySettings must be called before the dialog opens,
 * because showDialog and onDialogClosed both dereference the settings.
 */
package com.prileza.host.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.prileza.host.config.GuestAccessSecuritySettings;

public class AccessPasswordEditPreference
    extends EditTextPreference
{
    protected GuestAccessSecuritySettings securitySettings;

    public AccessPasswordEditPreference(Context context)
    {
        super(context);
    }

    public AccessPasswordEditPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AccessPasswordEditPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Opens the dialog with no saved instance state.
     */
    public final void showPasswordDialog()
    {
        showDialog(null);
    }

    public final void setSecuritySettings(GuestAccessSecuritySettings settings)
    {
        securitySettings = settings;
    }

    @Override
    protected void showDialog(Bundle state)
    {
        super.showDialog(state);
        // OK starts enabled only if the settings accept the (empty) field; the text watcher
        // keeps it up to date while typing.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(securitySettings.validatePassword(getEditText()));
    }

    @Override
	protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult)
        {
            securitySettings.setAccessPassword(getText());
        }
        // Runs on both OK and cancel, so the preference keeps no typed password and the next
        // dialog starts empty.
        setText("");
    }
}
