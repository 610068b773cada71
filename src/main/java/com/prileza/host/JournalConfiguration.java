/*
 * Configures the native journal: it picks the configuration paths, builds a command line for a
 * bundled journal executable, creates the external configuration directory when journaling is on,
 * and hands all of it to the native setJournalSettings.
 */
package com.prileza.host;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;

import com.prileza.app.CurrentApplication;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

import java.io.File;

public class JournalConfiguration
{
    public static int MODE_DISABLED = 0;
    public static int MODE_CRASH_ONLY = 1;
    public static int MODE_FULL = 2;

    public static void configureJournal()
    {
        Context ctx = CurrentApplication.getAppContext();
        // Without a context nothing is configured and the native side isn't called.
        if (ctx == null)
        {
            WLog.w("JournalConfiguration: no context to configure journal");
            return;
        }

        String privateConfigPath = AppDirs.getPrivateConfigPath("journal.uds");
        boolean hasConfigStorage = AppDirs.hasConfigStorage(true);

        String sdcardConfigPath;

        // With a private configuration directory or no configuration storage, output goes to the
        // public Downloads folder, or to the default external path when that folder is
        // unavailable.
        if ( Settings.isPrivateConfigDir(ctx) || !hasConfigStorage )
        {
            // use the public download folder when it is available
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if ( downloadsDir != null )
            {
                sdcardConfigPath = downloadsDir.getAbsolutePath();
            }
            else
            {
                sdcardConfigPath = AppDirs.getSdcardConfigPath(null);
            }
        }
        else
        {
            sdcardConfigPath = AppDirs.getSdcardConfigPath(null);
        }

        ApplicationInfo appInfo = ctx.getApplicationInfo();
        String cmd;
        final boolean enableJournal = Settings.getJournalMode() != MODE_DISABLED;

        // Crash-only dumping applies only in non-debuggable builds; a debuggable build in
        // crash-only mode passes "journal" instead.
        boolean useCrashDump = (Settings.getJournalMode() == MODE_CRASH_ONLY) && (CurrentApplication.isDebuggable() == false);

        // Example command below KitKat: "<nativeLibraryDir>/libjournal.so journal <private path>
        // <external path> 1048576 10 &"; KitKat and later use libjournalpie.so.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            cmd = appInfo.nativeLibraryDir + "/libjournal.so " + (useCrashDump ? "oncrash" : "journal")
                    + " " + privateConfigPath + " " + sdcardConfigPath + " " + 1048576 + " " + 10 + " &";
        }
        else
        {
            cmd = appInfo.nativeLibraryDir + "/libjournalpie.so " + (useCrashDump ? "oncrash" : "journal")
                    + " " + privateConfigPath + " " + sdcardConfigPath + " " + 1048576 + " " + 10 + " &";
        }

        if (enableJournal)
        {
            try
            {
                // This creates the default external path even when the output went to Downloads
                // above; a failure is only logged.
                File sdcardConfig = new File( AppDirs.getSdcardConfigPath(null) );
                if ( sdcardConfig.isDirectory() == false )
                {
                    sdcardConfig.mkdirs();
                }
            }
            catch( Exception e )
            {
                WLog.w( "JournalConfiguration: failed to create journal dir", e );
            }
        }

        // Called even when the journal is disabled, with enableJournal false; the same 1048576 and
        // 10 as in the command are passed as the last two arguments.
        setJournalSettings(enableJournal, Settings.hasNoCrashHandler(), useCrashDump,
                cmd, privateConfigPath, sdcardConfigPath, 1048576, 10);
    }

    static native void setJournalSettings(boolean enableJournal, boolean hasNoCrashHandler, boolean useCrashDump,
                                          String cmd, String privateConfigPath, String sdcardConfigPath, int journalSize, int journalFileCount);
}
