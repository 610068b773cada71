package com.prileza.host;

import static com.prileza.host.TestHost.editConfig;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.common.AppDirs;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The configuration kept by the engine (host.xml in the config folder), as the app's code reads
 * and writes it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostConfigTest {

    /**
     * This starts from the stored flags, so only the fields set here change. extra2 is twice
     * extra1, for example 7 and 14, which shows the two are kept separately.
     */
    private static HostFlags saveAndRead(boolean f1, boolean f2, boolean f4, boolean f8, int extra1) {
        HostFlags flags = HostConfig.getStartupFlags();
        flags.loadAtBoot = f1;
        flags.startAtLoad = f2;
        flags.hostSideZoom = f4;
        flags.allowPassiveMode = f8;
        flags.hasExtra = extra1 != 0;
        flags.extra1 = extra1;
        flags.extra2 = extra1 * 2;
        assertTrue(HostConfig.saveStartupConfig(flags));
        return HostConfig.getStartupFlags();
    }

    @Test
    public void startupFlagsKeepEachFlagInHostXml() {
        HostFlags read = saveAndRead(true, false, true, false, 7);
        assertTrue(new File(AppDirs.getSdcardConfigPath("host.xml")).isFile());
        assertTrue(read.loadAtBoot && !read.startAtLoad && read.hostSideZoom && !read.allowPassiveMode);
        assertTrue(read.hasExtra);
        assertEquals(7, read.extra1);
        assertEquals(14, read.extra2);
        assertTrue(HostConfig.isStartupEnabled());

        // Every flag is flipped from the first round, so each one is shown to be kept on its own.
        // An extra of 0 clears hasExtra.
        read = saveAndRead(false, true, false, true, 0);
        assertTrue(!read.loadAtBoot && read.startAtLoad && !read.hostSideZoom && read.allowPassiveMode);
        assertFalse(read.hasExtra);
        // Flag 8 is the wake-up (passive) mode that the configuration reports.
        assertTrue(new XmlConfigHost().GetAllowPassiveMode());
    }

    /**
     * The search runs from the end, so this returns the latest broadcast of the action. It fails
     * the test if there is none.
     */
    private static Intent lastCloudProfileBroadcast(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.prileza.host.ACTION_MAINVIEW_CLOUD_PROFILE".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no cloud profile broadcast");
    }

    @Test
    public void webConnectProfileGivesMyCloudDomainAndJoinsTheProfileList() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(HostConfig.hasMyCloudDomains());

        // The third argument is the domain reported below; "office" is the profile name.
        new HostConfigStore().saveProfile("office", "https://cloud.example.net", "example", "host1", "secret");

        assertTrue(HostConfig.hasMyCloudDomains());
        assertArrayEquals(new String[] { "example" }, HostConfig.getEnabledMyCloudDomains());
        // Starting (status 1) lists the enabled web-connect profiles, which wait for the engine.
        MainViewBroadcaster broadcaster = new MainViewBroadcaster(app);
        broadcaster.setAppStatus(1, 0);
        broadcaster.sendAllBroadcasts();
        // The default is true, so a broadcast without the extra fails the check.
        assertFalse(lastCloudProfileBroadcast(app).getBooleanExtra("initializationCompleted", true));

        // A disabled profile is no myCloud domain and no longer waited for.
        editConfig(config -> config.setProfileEnabled(config.getProfileIndexByName("office"), false));
        assertFalse(HostConfig.hasMyCloudDomains());
        broadcaster.setAppStatus(1, 0);
        broadcaster.sendAllBroadcasts();
        // The default is false, so a missing extra fails here too.
        assertTrue(lastCloudProfileBroadcast(app).getBooleanExtra("initializationCompleted", false));
    }
}
