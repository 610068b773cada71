package com.prileza.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.prileza.host.config.EncryptionSettings;
import com.prileza.host.config.GuestAccessSecuritySettings;
import com.prileza.host.config.LogSetupSettings;
import com.prileza.host.config.ProgramOptionsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen that Host's menu opens: each entry opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void eachEntryOpensItsScreen() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Same order as the settings list. Each click must start exactly the screen at its index.
        Class<?>[] screens = { ProgramOptionsSettings.class, GuestAccessSecuritySettings.class,
                EncryptionSettings.class, LogSetupSettings.class };
        ListView list = settings.getListView();
        for (int i = 0; i < screens.length; i++) {
            // getNextStartedActivity takes one start off the queue. If a click starts nothing it
            // returns null, and the next line throws.
            shadowOf(list).performItemClick(i);
            assertEquals(screens[i].getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
