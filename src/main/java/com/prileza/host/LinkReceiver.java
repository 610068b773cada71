/*
 * Passes the action and extras of each broadcast it receives to the owner's listener. Extras may
 * be null when the intent has none.
 */
package com.prileza.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LinkReceiver extends BroadcastReceiver 
{
	final ServiceLinkImpl owner;
	
	LinkReceiver(ServiceLinkImpl owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		owner.listener.onBroadcast(intent.getAction(), intent.getExtras());
	}
}
