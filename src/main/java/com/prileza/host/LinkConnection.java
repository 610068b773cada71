/*
 * ServiceConnection for a ServiceLinkImpl. It stores the service Messenger on connect and calls
 * onConnected only when reconnectPending was set, either by registerReceiver while no messenger
 * existed or by an earlier disconnect.
 */
package com.prileza.host;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

final class LinkConnection implements ServiceConnection
{
	final ServiceLinkImpl owner;
	
	LinkConnection(ServiceLinkImpl owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		owner.messenger = new Messenger(service);
		if (owner.reconnectPending)
		{
			// Cleared before the callback so each connect reports at most once.
			owner.reconnectPending = false;
			owner.listener.onConnected();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		owner.listener.onDisconnected();
		// Set after notifying, so the next connect reports onConnected again.
		owner.reconnectPending = true;
	}
}
