/*
 * Handles incoming GCM messages. A message with a server_ticket is forwarded with all its extras
 * to HostService under the OnPassiveTicket flag, after HostService's startup power lock is taken.
 * A cmd of are_you_still_there becomes a CMD_POLL_REQUESTED command for PassiveHost, and any other
 * message is logged key by key. Only RECEIVE intents whose message_type is missing or gcm are
 * handled; other types are logged and ignored.
 */
package com.prileza.host.passivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prileza.host.HostService;
import com.prileza.utils.common.WLog;

import java.util.Iterator;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
	
	private static void logExtras(Bundle bundle)
	{
        final Iterator iterator = bundle.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            Object value = bundle.get(key);
            WLog.v(String.format("'%s': %s (%s)", key, value.toString(), value.getClass().getName()));
        }
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging.getInstance(context.getApplicationContext());
        String messageType = null;
        String action = intent.getAction();
        // A RECEIVE intent without message_type is a plain data message and is treated as gcm. Any
        // other action leaves messageType null and falls through to the else branch.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            messageType = intent.getStringExtra("message_type");
            if (messageType==null) {
                messageType = "gcm";
            }
        }

        if ("gcm".equals(messageType))
        {
            // The ticket check runs first, so a message that carries both server_ticket and cmd is
            // handled only as a ticket.
            boolean handled = false;

            //
            // good GCM push with ticket
            //
            String ticket = extras.getString("server_ticket");
            if (ticket != null && !TextUtils.isEmpty(ticket)) {
                WLog.v("Passivity: new gcm message with ticket: "+ticket);

                // start host in session service
                //
                // Build intent
                // ---------------------
                intent.setComponent(new ComponentName(context.getPackageName(), HostService.class.getName()));
                // The incoming intent is reused, so the GCM extras, server_ticket included, reach
                // HostService unchanged.
                intent.putExtra("com.prileza.host.OnPassiveTicket", true);

                // The power lock is taken before startService.
                HostService.aquireStartupPowerLock(context.getApplicationContext());

                // call the host service (session service)
                context.startService(intent);
                handled = true;
            }


            if (!handled) {
                String command = extras.getString("cmd");
                if (command != null && !TextUtils.isEmpty(command))
                {
                    // 'are you still there' asks the host to poll the server
                    if (TextUtils.equals(command, "are_you_still_there"))
                    {
                        handled = true;
                        WLog.v("Passivity: new gcm message: are you still there?");

                        Intent host = new Intent(context, PassiveHost.class);
                        host.putExtra(PassiveHost.EXTRA_COMMAND, PassiveHost.CMD_POLL_REQUESTED);
                        PassiveHost.sendCommand(context, host);
                    }
                }

                if (!handled) {
                    WLog.v("Passivity: new gcm message (unhandled)");
                    logExtras(extras);
                }
            }

            // RESULT_OK is set for every gcm-type message, whether or not it was handled.
            this.setResultCode(Activity.RESULT_OK);

        }
        else {
            WLog.v("Passivity: new gcm message with non-relevant type: "+messageType);
        }

	}
}
