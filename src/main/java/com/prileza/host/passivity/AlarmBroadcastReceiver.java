/*
 * Turns a fired poll alarm broadcast into a CMD_ON_ALARM command for PassiveHost, passing on the
 * alarm id that AlarmState.createPendingIntent stored as an extra; sendCommand takes a wake lock
 * before it starts the service.
 */
package com.prileza.host.passivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// called from alarm
        Intent host = new Intent(context, PassiveHost.class);
        host.putExtra(PassiveHost.EXTRA_COMMAND, PassiveHost.CMD_ON_ALARM);
        host.putExtra(PassiveHost.EXTRA_ALARM_ID, intent.getIntExtra(PollAlarm.ALARM_ID, -1));
        PassiveHost.sendCommand(context, host);
	}
}
