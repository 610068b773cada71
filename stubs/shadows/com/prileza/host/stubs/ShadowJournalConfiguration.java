// Stand-in for the native library "host" (libhost.so): JournalConfiguration's native. The journal
// (libjournal) is not available here, so the settings are only logged.
package com.prileza.host.stubs;

import com.prileza.host.JournalConfiguration;
import com.prileza.utils.common.WLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = JournalConfiguration.class, isInAndroidSdk = false)
public class ShadowJournalConfiguration
{
    @Implementation
    protected static void setJournalSettings(boolean enableJournal, boolean hasNoCrashHandler, boolean useCrashDump,
                                             String cmd, String privateConfigPath, String sdcardConfigPath, int journalSize, int journalFileCount)
    {
        WLog.v("host: journal " + (enableJournal ? "on" : "off") + ", no journal library here");
    }
}
