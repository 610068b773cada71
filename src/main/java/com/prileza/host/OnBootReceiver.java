package com.prileza.host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prileza.utils.common.WLog;

/**
 * Starts the host at boot and once a day when "load at boot" is on in the startup flags.
 */
public class OnBootReceiver extends BroadcastReceiver
{
	static final String ACTION_DAILY_WAKEUP = "com.prileza.host.ACTION_DAILY_WAKEUP";

	/**
	 * Sets the daily wake-up alarm, a day from now; a later call replaces it.
	 */
	public static void scheduleDailyWakeup(Context context)
	{
		// The same request code and intent give the same PendingIntent each time. With
		// FLAG_UPDATE_CURRENT, a later call replaces the alarm rather than adding one.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, OnBootReceiver.class).setAction(ACTION_DAILY_WAKEUP);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// RTC_WAKEUP wakes the device. Inexact repeating lets the system batch the alarm near the
		// daily time.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pi);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String extra;

		// Other actions are ignored, so no stray broadcast starts the host.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			extra = "com.prileza.host.OnBootEvent";
		}
		else if (ACTION_DAILY_WAKEUP.equals(intent.getAction()))
		{
			extra = "com.prileza.host.OnBootAlarmEvent";
		}
		else
		{
			return;
		}

		// This runs before the static startup check; its return value is unused.
		HostConfig.getInstance();

		if (HostConfig.isStartupEnabled())
		{
			WLog.v("OnBootReceiver: starting HostService, " + extra);
			// The extra tells HostService which event started it.
			context.startService(new Intent(context, HostService.class).putExtra(extra, true));
		}
	}
}
