/*
 * Schedules one-shot wakeup alarms keyed by a web connect id and, when one fires, passes that id
 * to WebConnectClock. setAlarm returns the PendingIntent that a caller later hands to cancelAlarm.
 */
package com.prileza.host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prileza.utils.common.WLog;

import java.sql.Timestamp;

/**
 * This class implements a broadcast receiver for handling alarms in Android.
 */
public class AlarmService extends BroadcastReceiver {
	
	/**
	 * Stamped into each alarm intent and incremented on every setAlarm call; onReceive reads it
	 * back from the intent.
	 */
	private static int sequence = 0;

	public static PendingIntent setAlarm(Context context, long webConnectId, int checkingFrequency) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmService.class);
		i.putExtra("com.prileza.host.AlarmAction", 2);
		i.putExtra("com.prileza.host.WebConnectId", webConnectId);
		i.putExtra("com.prileza.host.Sequence", sequence++);
		// The id, cast to int, is the request code, and FLAG_CANCEL_CURRENT makes a new alarm for
		// the same id replace the earlier one.
		PendingIntent pi = PendingIntent.getBroadcast(context, (int)webConnectId, i, PendingIntent.FLAG_CANCEL_CURRENT);
		
		int timeout = 10000+1; // Default value
		
		if(checkingFrequency > 0)
		{
			// checkingFrequency is in seconds, so 30 gives 30000 ms; zero or a negative value
			// keeps the 10001 ms default.
			timeout = 1000*checkingFrequency;
		}
				
		long time = System.currentTimeMillis() + timeout;
		// RTC_WAKEUP fires at wall-clock time and wakes the device.
		am.set(AlarmManager.RTC_WAKEUP, time, pi);
        new StringBuilder("Alarm set: to time ").append(new Timestamp(time).toString()).append(", #").append(sequence - 1);
        
        return pi;
	}
	
	public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// An intent without extras is ignored.
		if(intent.getExtras() != null)
		{
			int sequence = intent.getIntExtra("com.prileza.host.Sequence", 0);
			
	        new StringBuilder("Alarm: new alarm received at time: ")
	                .append(new Timestamp(System.currentTimeMillis()).toString()).append(", #").append(sequence);
			
			int action = intent.getIntExtra("com.prileza.host.AlarmAction", 0);
			
			switch(action)
			{
			case 2:
				// A missing id extra falls back to 0.
				WebConnectClock.onWebConnectAlarm(intent.getLongExtra("com.prileza.host.WebConnectId", 0L));
				break;

			default:
				WLog.v("Alarm: unknown action " + action);
				break;
			}
		}
	}

}
