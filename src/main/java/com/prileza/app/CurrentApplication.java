package com.prileza.app;

import android.content.Context;

import com.prileza.host.HostApplication;
import com.prileza.host.Settings;
import com.prileza.utils.common.WLog;

/**
 * Static accessors the shared code uses to reach host-specific context, folder name, settings and
 * logging.
 */
public class CurrentApplication
{
	public static Context getAppContext()
	{
		return HostApplication.getAppContext();
	}

	public static String getAppDirName()
	{
		return HostApplication.getBrandFolderName();
	}

	/**
	 * Returns false when no application context exists yet, rather than passing null on to the
	 * settings lookup.
	 */
	public static boolean usePrivateDirForConfig()
	{
		Context ctx;
		return (ctx = getAppContext()) == null ? false : Settings.isPrivateConfigDir(ctx);
	}

	public static boolean isDebuggable()
	{
		// Hard-coded false, so debug-only paths keyed on this never run.
		return false;
	}

	public static int getLogVerbosityMode()
	{
		return WLog.getVerbosityMode();
	}

	public static String logTag = "WsmHost";
	public static boolean defaultEnabled = true;
}
