package com.prileza.host.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.widget.EditText;

import com.netop.host.v10.R;
import com.prileza.host.widgets.AccessPasswordEditPreference;
import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.common.WLog;

/**
 * Guest access security: the access password that guests must give, and whether the host asks for
 * it at start. Both are kept in the host configuration.
 */
public class GuestAccessSecuritySettings extends AbstractSettings {

    private boolean promptPassword;

    static void log(String message) {
        WLog.v("GuestAccessSecuritySettings: " + message);
    }

    // The prompt box changed. Without a stored password the user is asked first whether to set one.
    static void onPromptPasswordChanged(GuestAccessSecuritySettings settings, Boolean checked) {
        // Stored even when nothing is written, so a later applySettings writes the new value.
        settings.promptPassword = checked;
        if (!checked && !settings.hasPassword()) {
            // Turning the prompt off with no stored password writes nothing here; dialog 1 asks
            // first.
            settings.showDialog(1);
        } else {
            settings.applySettings();
        }
    }

    private boolean hasPassword() {
        XmlConfigHost config = new XmlConfigHost();
        try {
            // A null and an empty password both count as none.
            return !TextUtils.isEmpty(config.GetDefaultPassword());
        } finally {
            config.destroy();
        }
    }

    /** Writes the prompt setting to the configuration. */
    final void applySettings() {
        XmlConfigHost config = new XmlConfigHost();
        try {
            config.SetPromptPassword(promptPassword);
            config.SaveConfig();
        } finally {
            config.destroy();
        }
    }

    /** An access password may not be empty; the field shows why it is refused. */
    public final boolean validatePassword(EditText editText) {
        if (TextUtils.isEmpty(editText.getText())) {
            editText.setError(getString(R.string.settings_access_password_empty));
            return false;
        }
        // Clears an earlier refusal once the text is valid again.
        editText.setError(null);
        return true;
    }

    /**
     * Saves the password, then the prompt setting, each through its own configuration, so a prompt
     * change held back by dialog 1 is written too.
     */
    public void setAccessPassword(String password) {
        XmlConfigHost config = new XmlConfigHost();
        try {
            config.SetDefaultPassword(password);
            config.SaveConfig();
        } finally {
            config.destroy();
        }
        applySettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.settings_guest_access);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.guest_access_settings);

        XmlConfigHost config = new XmlConfigHost();
        try {
            promptPassword = config.GetPromptPassword();
        } finally {
            config.destroy();
        }
        CheckBoxPreference promptPref = (CheckBoxPreference) findPreference("settingsPromptPassword");
        // Loaded before the listener is set, so this does not count as a change.
        promptPref.setChecked(promptPassword);
        promptPref.setOnPreferenceChangeListener(new GuestAccessChangeListener(this));

        AccessPasswordEditPreference passwordPref = (AccessPasswordEditPreference) findPreference("access_password");
        passwordPref.setSecuritySettings(this);
        // The watcher follows every keystroke in the password field.
        passwordPref.getEditText().addTextChangedListener(new AccessPasswordTextWatcher(this, passwordPref.getEditText(), passwordPref));
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == 1) {
            // Both buttons share one listener, which has to tell them apart by the button.
            DialogInterface.OnClickListener listener = new GuestAccessDialogClickListener(this);
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.settings_access_password_none)
                    .setNegativeButton(R.string.settings_access_password_set, listener)
                    .setPositiveButton(android.R.string.ok, listener)
                    .create();
        }
        return super.onCreateDialog(id, args);
    }
}
