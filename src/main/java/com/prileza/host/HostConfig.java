/*
 * Wraps the native host library for configuration, startup flags and license data. The single
 * instance is built when the class initializes, which loads the library, runs its initialization
 * and marks the native log available. Because calling any static method first initializes the
 * class, the library is loaded before any native method here is reached. Most public methods
 * forward directly to a native method.
 */
package com.prileza.host;

import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

import java.io.File;

public class HostConfig
{
    private HostConfig()
    {
        System.loadLibrary("host");
        initLibHost();
        WLog.setDtlLogAvailable();
    }

    public static HostConfig getInstance()
    {
        return instance;
    }

    private static native void initLibHost();

    /**
     * Web-connect
     */
    private static native boolean nativeConfigureWebConnectProfile(String token, String code, String servers, String apiKey, String apiUid);

    /**
     * The native result is discarded, so callers can't tell whether the profile was accepted.
     */
    public static void configureWebConnectProfile(String token, String code, String servers, String apiKey, String apiUid)
    {
        nativeConfigureWebConnectProfile(token, code, servers, apiKey, apiUid);
    }
    
    /**
     * My Cloud download
     */
    public static native String downloadMyCloudProfile(String id, String pass, String apiKey, String url);

    /**
     * Error code of the last My Cloud profile download.
     */
    public static native int downloadMyCloudProfileLastError();

    public static native int saveMyCloudProfile(String guid, String dirs);

    // Startup
    private static native int[] readStartupFlags();

    /**
     * Builds flags from the native int array. isStartupEnabled reads only loadAtBoot.
     */
    public static HostFlags getStartupFlags()
    {
        return new HostFlags(readStartupFlags());
    }

    public static boolean isStartupEnabled()
    {
        return getStartupFlags().loadAtBoot;
    }

    private static native boolean saveStartupFlags(int val, boolean hasExtra, int extra1, int extra2);

    /**
     * Packs the four booleans into bits 1, 2, 4 and 8; example: loadAtBoot and allowPassiveMode
     * set give 1 | 8 = 9. The extra values are passed alongside unchanged.
     */
    public static boolean saveStartupConfig(HostFlags flags)
    {
        int val = 0;
        if (flags.loadAtBoot)
            val |= FLAG_1;
        if (flags.startAtLoad)
            val |= FLAG_2;
        if (flags.hostSideZoom)
            val |= FLAG_4;
        if (flags.allowPassiveMode)
            val |= FLAG_8;
        return saveStartupFlags(val, flags.hasExtra, flags.extra1, flags.extra2);
    }

    // License management

    private static native String nativeAppVersionCustomAction();

    private static native String nativeAppName();

    private static native String nativeAppVersion();

    private static native String nativeAppLicenseVersion();

    private static native String nativeAppCopyrights();

    private static native String nativeAppVendor();

    private static native String nativeAppMaskedLicense();

    public static native boolean isLicenseTrial();

    public static native boolean isLicenseMyCloud();

    private static native Object[] nativeGetEnabledMyCloudDomains(boolean includePartialEntries);

    /**
     * Includes partial entries; the native side must return a String array for the cast to
     * succeed, and null passes through.
     */
    public static String[] getEnabledMyCloudDomains()
    {
        return (String[]) nativeGetEnabledMyCloudDomains(true);
    }

    /**
     * Queries the native side again and is true only for a non-null, non-empty array.
     */
    public static boolean hasMyCloudDomains()
    {
        Object[] params = nativeGetEnabledMyCloudDomains(true);
        return params != null && params.length > 0;
    }

    private static native boolean nativeSaveLicenseKey(String newKey);

    public static boolean saveLicenseKey(String newKey)
    {
        return nativeSaveLicenseKey(newKey);
    }

    public static String getAppVersionCustomAction()
    {
        return nativeAppVersionCustomAction();
    }

    public static String getAppName()
    {
        return nativeAppName();
    }

    public static String getAppVersion()
    {
        return nativeAppVersion();
    }

    public static String getAppLicenseVersion()
    {
        return nativeAppLicenseVersion();
    }

    public static String getAppCopyrights()
    {
        return nativeAppCopyrights();
    }

    public static String getAppVendor()
    {
        return nativeAppVendor();
    }

    public static String getAppMaskedLicense()
    {
        return nativeAppMaskedLicense();
    }

    /**
     * Creates the configuration directory and its parents only when the path isn't already a
     * directory.
     */
    public static void ensureSdcardConfigDir()
    {
        File configDir = new File(AppDirs.getSdcardConfigPath(null));
        if (!configDir.isDirectory())
        {
            configDir.mkdirs();
        }
    }

    private static final int FLAG_1 = 1;
    private static final int FLAG_2 = 2;
    private static final int FLAG_4 = 4;
    private static final int FLAG_8 = 8;

    /**
     * Created during class initialization, after the constant flags, so the constructor runs once
     * per loaded class.
     */
    private static HostConfig instance = new HostConfig();
}
