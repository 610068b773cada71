package com.prileza.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.netop.host.v10.R;
import com.prileza.host.enterprise.EnterpriseHelper;
import com.prileza.utils.common.AppDirs;

import java.io.File;

/**
 * The settings screen, and the settings that other parts read: the "prefsMultiprocess" values
 * that ProgramOptionsSettings writes, and the experimental switches, each an exp.* flag file in the
 * config folder.
 */
public class Settings extends PreferenceActivity
{
	/** Lists the settings screens; each entry opens its screen. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTitle(R.string.settings_title);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	/** Device admin granted to the host. */
	public static boolean isEnterpriseEnabled(Context context)
	{
		return EnterpriseHelper.getInstance(context).isAdminActive();
	}

	/** The Knox licence is active: it grants the remote-control permission. */
	public static boolean isEnterpriseActive(Context context)
	{
		return EnterpriseHelper.hasRemoteControlPermission(context);
	}

	/**
	 * MODE_MULTI_PROCESS lets this process see values that another process of the app wrote to the
	 * same file.
	 */
	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences("prefsMultiprocess", Context.MODE_MULTI_PROCESS);
	}

	public static boolean isPrivateConfigDir(Context context)
	{
		// This is off until ProgramOptionsSettings stores a value.
		return prefs(context).getBoolean("settingsPrivateConfigDir", false);
	}

	public static boolean isHostSideZoomEnabled(Context context)
	{
		// Host-side zoom is on until it is switched off.
		return prefs(context).getBoolean("settingsHostSideZoom", true);
	}

	/**
	 * Only the file's presence counts; its content is ignored. For example, "verbose" checks
	 * exp.verbose in the config folder. The check runs on every call, so adding or deleting the
	 * file takes effect without a restart.
	 */
	private static boolean hasFlagFile(String name)
	{
		return new File(AppDirs.getSdcardConfigPath("exp." + name)).exists();
	}

	public static boolean isVerbosityHigh()
	{
		return hasFlagFile("verbose");
	}

	public static boolean hasNoRcBridgeUi()
	{
		return hasFlagFile("no-rcbridge-ui");
	}

	public static boolean hasNoDeviceAdmin()
	{
		return hasFlagFile("no-device-admin");
	}

	public static boolean hasNoSonyRc()
	{
		return hasFlagFile("no-sony-rc");
	}

	public static boolean hasNoEsdkRc()
	{
		return hasFlagFile("no-esdk-rc");
	}

	public static boolean hasNoLocalGl()
	{
		return hasFlagFile("no-local-gl");
	}

	public static boolean hasNoCrashHandler()
	{
		return hasFlagFile("no-crash-handler");
	}

	/**
	 * @return JournalConfiguration.MODE_FULL with exp.journal, MODE_CRASH_ONLY with exp.journal-crash,
	 * else MODE_DISABLED
	 */
	public static int getJournalMode()
	{
		// exp.journal wins when both flag files exist.
		if (hasFlagFile("journal"))
			return JournalConfiguration.MODE_FULL;
		return hasFlagFile("journal-crash") ? JournalConfiguration.MODE_CRASH_ONLY : JournalConfiguration.MODE_DISABLED;
	}
}
