package com.prileza.host.passivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prileza.host.Branding;

/**
 * Forwards connectivity changes only when push notifications are disabled, where polling after
 * failures is the only recovery.
 */
public class NetworkChangeBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        // called when network state changes
        // we need this for non-GCM solution to revive connections
        if (Branding.isPushNotificationEnabled()) {
            Intent host = new Intent(context, PassiveHost.class);
            host.putExtra(PassiveHost.EXTRA_COMMAND, PassiveHost.CMD_ON_CONNECTIVITY_CHANGED);
            PassiveHost.sendCommand(context, host);
        }
	}
}
