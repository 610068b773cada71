package com.prileza.host;

import android.os.SystemClock;

import com.prileza.utils.common.WLog;

/**
 * Web-connect timing for the engine: AlarmService hands it a fired web-connect alarm, and the
 * engine wakes the WakeLockWaiter of that web connect; tick marks the time of each wait step.
 */
final class WebConnectClock
{
	/**
	 * The id is the one given to AlarmService.setAlarm.
	 */
	static void onWebConnectAlarm(long webConnectId)
	{
		WLog.v("WebConnect: alarm fired for " + webConnectId);
		AppHost.webConnectAlarm(webConnectId);
	}

	static long tick()
	{
		// elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
		// wait steps time correctly across sleep.
		return SystemClock.elapsedRealtime();
	}
}
