package com.prileza.host.config;

import static com.prileza.host.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.Button;

import com.prileza.host.widgets.AccessPasswordEditPreference;
import com.prileza.utils.XmlConfigHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The guest access, encryption and log setup screens, opened as the settings screen opens them:
 * what the user enters reaches the host configuration and is shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsTest {

    /**
     * A fresh instance on every call, so each check reads the configuration again instead of
     * reusing one object across the steps of a test.
     */
    private static XmlConfigHost config() {
        return new XmlConfigHost();
    }

    /**
     * Only valid after the preference's dialog has been shown by a click; before that there is no
     * dialog to take the button from.
     */
    private static Button ok(EditTextPreference pref) {
        return ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void accessPasswordIsAcceptedOnlyWhenNotEmpty() {
        GuestAccessSecuritySettings screen = Robolectric.buildActivity(GuestAccessSecuritySettings.class).setup().get();
        AccessPasswordEditPreference pref = (AccessPasswordEditPreference) screen.findPreference("access_password");

        pref.performClick(screen.getPreferenceScreen());
        assertFalse(ok(pref).isEnabled());
        assertNotNull(pref.getEditText().getError());

        pref.getEditText().setText("s3cret");
        assertTrue(ok(pref).isEnabled());
        assertNull(pref.getEditText().getError());
        ok(pref).performClick();
        idle();

        // The entered password reaches the configuration, while the preference itself keeps no
        // text.
        assertEquals("s3cret", config().GetDefaultPassword());
        assertEquals("", pref.getText());
    }

    @Test
    public void promptOffWithoutPasswordAsksToSetOne() {
        // Prompting on and no password saved, written before the screen is built so the checkbox
        // starts ticked.
        XmlConfigHost config = config();
        config.SetPromptPassword(true);
        config.SaveConfig();
        GuestAccessSecuritySettings screen = Robolectric.buildActivity(GuestAccessSecuritySettings.class).setup().get();
        CheckBoxPreference prompt = (CheckBoxPreference) screen.findPreference("settingsPromptPassword");
        assertTrue(prompt.isChecked());

        prompt.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = ((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(screen.getString(com.netop.host.v10.R.string.settings_access_password_none),
                shadowOf(dialog).getMessage().toString());
        // Unticking alone changes nothing: prompting stays on until a password has been given.
        assertTrue(config().GetPromptPassword());

        // The negative button here leads to the access password dialog; only saving a password
        // there turns prompting off.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AccessPasswordEditPreference pref = (AccessPasswordEditPreference) screen.findPreference("access_password");
        assertTrue(pref.getDialog().isShowing());
        pref.getEditText().setText("pin2");
        ok(pref).performClick();
        idle();

        assertEquals("pin2", config().GetDefaultPassword());
        assertFalse(config().GetPromptPassword());
    }

    @Test
    public void encryptionTypesAreSavedAndShownAgain() {
        ActivityController<EncryptionSettings> controller = Robolectric.buildActivity(EncryptionSettings.class).setup();
        EncryptionSettings screen = controller.get();
        // The key suffix 2 matches index 2 of getEncryptionsAllowed().
        CheckBoxPreference type3 = (CheckBoxPreference) screen.findPreference("encryption_2");
        // The starting state is read rather than assumed, so the test does not depend on the
        // default set of types.
        boolean before = type3.isChecked();

        type3.performClick(screen.getPreferenceScreen());

        assertEquals(!before, config().getEncryptionsAllowed().get(2));
        // The activity is destroyed and rebuilt, so the ticked state must come back from the saved
        // configuration and not from the old screen.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(EncryptionSettings.class).setup().get();
        assertEquals(!before, ((CheckBoxPreference) screen.findPreference("encryption_2")).isChecked());
    }

    @Test
    public void logFileNameIsSavedAndNeverEmpty() {
        LogSetupSettings screen = Robolectric.buildActivity(LogSetupSettings.class).setup().get();
        EditTextPreference pref = (EditTextPreference) screen.findPreference("settingsLogFilename");

        pref.performClick(screen.getPreferenceScreen());
        // Clearing the field must disable OK and show the empty-name message. The log file name is
        // never allowed to be saved empty.
        pref.getEditText().setText("");
        assertFalse(ok(pref).isEnabled());
        assertEquals(screen.getString(com.netop.host.v10.R.string.settings_log_filename_empty),
                pref.getEditText().getError().toString());

        pref.getEditText().setText("guests.log");
        assertTrue(ok(pref).isEnabled());
        ok(pref).performClick();
        idle();

        assertEquals("guests.log", config().GetLogFilename());
        // The saved name is also shown as the preference's summary.
        assertEquals("guests.log", pref.getSummary().toString());
    }
}
