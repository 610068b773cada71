// Stand-in for the native library "host" (libhost.so): the natives of HostConfig. Startup flags and
// myCloud domains live in host.xml, the licence key in host.lic (config folder); no licence is valid.
package com.prileza.host.stubs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.netop.host.v10.R;
import com.prileza.host.HostConfig;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(value = HostConfig.class, isInAndroidSdk = false)
public class ShadowHostConfig
{
    /** The engine's error for a server it cannot find. */
    static final int SERVER_NOT_FOUND = 14002;

    private static int downloadError = 0;

    @Implementation
    protected static void initLibHost()
    {
        downloadError = 0;
    }

    // Startup flags: bit 1 LoadAtBoot, 2 StartAtLoad, 4 HostSideZoom, 8 AllowPassiveMode

    @Implementation
    protected static int[] readStartupFlags()
    {
        Document doc = HostXml.loadOrEmpty();
        int val = (HostXml.getBool(doc, "LoadAtBoot", false) ? 1 : 0)
                | (HostXml.getBool(doc, "StartAtLoad", false) ? 2 : 0)
                | (HostXml.getBool(doc, "HostSideZoom", true) ? 4 : 0)
                | (HostXml.getBool(doc, "AllowPassiveMode", false) ? 8 : 0);
        return new int[] { val, HostXml.getInt(doc, "StartupHasExtra", 0),
                HostXml.getInt(doc, "StartupExtra1", 0), HostXml.getInt(doc, "StartupExtra2", 0) };
    }

    @Implementation
    protected static boolean saveStartupFlags(int val, boolean hasExtra, int extra1, int extra2)
    {
        Document doc = HostXml.load();
        if (doc == null)
            return false;
        HostXml.setBool(doc, "LoadAtBoot", (val & 1) != 0);
        HostXml.setBool(doc, "StartAtLoad", (val & 2) != 0);
        HostXml.setBool(doc, "HostSideZoom", (val & 4) != 0);
        HostXml.setBool(doc, "AllowPassiveMode", (val & 8) != 0);
        HostXml.setInt(doc, "StartupHasExtra", hasExtra ? 1 : 0);
        HostXml.setInt(doc, "StartupExtra1", extra1);
        HostXml.setInt(doc, "StartupExtra2", extra2);
        return HostXml.save(doc);
    }

    // myCloud / web-connect: the servers are unreachable here

    @Implementation
    protected static boolean nativeConfigureWebConnectProfile(String token, String code, String servers, String apiKey, String apiUid)
    {
        WLog.w("host: web-connect servers " + servers + " not reachable");
        downloadError = SERVER_NOT_FOUND;
        return false;
    }

    @Implementation
    protected static String downloadMyCloudProfile(String id, String pass, String apiKey, String url)
    {
        WLog.w("host: myCloud server " + url + " not reachable");
        downloadError = SERVER_NOT_FOUND;
        return null;
    }

    @Implementation
    protected static int downloadMyCloudProfileLastError()
    {
        return downloadError;
    }

    /** Nothing was downloaded to save: answers the download's error. */
    @Implementation
    protected static int saveMyCloudProfile(String guid, String dirs)
    {
        return downloadError != 0 ? downloadError : SERVER_NOT_FOUND;
    }

    /** Domains (or names) of the enabled web-connect connections of host.xml. */
    @Implementation
    protected static Object[] nativeGetEnabledMyCloudDomains(boolean includePartialEntries)
    {
        List<String> domains = new ArrayList<String>();
        Document doc = HostXml.load();
        if (doc != null)
        {
            for (Element tag : HostXml.enabledCloudTags(doc))
            {
                String domain = HostXml.attr(tag, 201);
                if (domain == null || domain.length() == 0)
                    domain = HostXml.attr(tag, 22);
                if (domain != null && (includePartialEntries || HostXml.numAttr(tag, 342, 0) == 1))
                    domains.add(domain);
            }
        }
        return domains.toArray(new String[domains.size()]);
    }

    // Licence: the key is kept in host.lic, but no key is valid here

    @Implementation
    protected static boolean nativeSaveLicenseKey(String newKey)
    {
        try
        {
            HostConfig.ensureSdcardConfigDir();
            OutputStream out = new FileOutputStream(AppDirs.getSdcardConfigPath("host.lic"));
            try
            {
                out.write(newKey.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
            return true;
        }
        catch (Exception e)
        {
            WLog.w("host: cannot save the licence key", e);
            return false;
        }
    }

    @Implementation
    protected static boolean isLicenseTrial()
    {
        return false;
    }

    @Implementation
    protected static boolean isLicenseMyCloud()
    {
        return false;
    }

    /** Null: there is no valid licence to show. */
    @Implementation
    protected static String nativeAppMaskedLicense()
    {
        return null;
    }

    // Product information, from the app's package and brand

    private static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    @Implementation
    protected static String nativeAppName()
    {
        return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
    }

    @Implementation
    protected static String nativeAppVersion()
    {
        try
        {
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    @Implementation
    protected static String nativeAppLicenseVersion()
    {
        String version = nativeAppVersion();
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }

    @Implementation
    protected static String nativeAppCopyrights()
    {
        return "Copyright (C) " + nativeAppVendor();
    }

    @Implementation
    protected static String nativeAppVendor()
    {
        return context().getString(R.string.brand_company_name);
    }
}
