/*
 * Caches process-wide values when the application starts: the application context, brand folder
 * name, debuggable flag and installer type, and sets log verbosity and a wrapped default crash
 * handler. Static helpers keep a first-run flag and the APK's modification time in shared
 * preferences. Until onCreate runs, the getters return null or their initial values.
 */
package com.prileza.host;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.netop.host.v10.R;
import com.prileza.utils.IdentityUtils;
import com.prileza.utils.common.WLog;

import java.io.File;

public class HostApplication extends Application
{

    private static Context appContext;
    private static String brandFolderName;
    /**
     * Starts true and is replaced in onCreate by the debuggable flag from the application info.
     */
    private static boolean debuggable = true;
    private static int brandId = 0;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = getApplicationContext();
        brandFolderName = appContext.getString( R.string.brand_folder_name );
        debuggable = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Verbose logging is on for debuggable builds or when the verbosity setting is high.
        boolean verbose = debuggable || Settings.isVerbosityHigh();
        WLog.setVerbosityMode( verbose ? 1 : 0 );
        brandId = IdentityUtils.getInstallerType(appContext);
        // The previous default handler is handed to the wrapper, which becomes the new default for
        // every thread.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerWrapper(Thread.getDefaultUncaughtExceptionHandler()));
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    /**
     * Only reads; the "first" key defaults to true, so it reports a first run until
     * markNotFirstRun stores false.
     */
    public static boolean isFirstRun(final String prefsName, final Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
        if(settings.getBoolean("first", true) == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the stored "modification" time, 0 when absent, with the APK file's; on a mismatch
     * it stores the new time and returns true, so an immediate second call returns false. A
     * missing package is logged and reported as unchanged.
     */
    public static boolean hasApkChanged(final String prefsName, final Context context) {
        boolean hasChanged = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
            File apkFile = new File(appInfo.sourceDir);
            long lastModified =  context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS).getLong("modification", 0);
            if (lastModified != apkFile.lastModified()) {
                lastModified = apkFile.lastModified();
                SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                settings.edit().putLong("modification", lastModified).commit();
                hasChanged = true;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            WLog.e(ex.getMessage(), ex);
        }
        return hasChanged;
    }

    public static void markNotFirstRun(String prefsName, final Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
        settings.edit().putBoolean("first", false).commit();
    }

    public static String getBrandFolderName()
    {
        return brandFolderName;
    }

    public static int getBrandId()
    {
        return brandId;
    }
}
