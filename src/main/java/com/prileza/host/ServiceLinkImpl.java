/*
 * Binds to HostService and tracks its Messenger through LinkConnection, and forwards
 * permission-restricted broadcasts through LinkReceiver. The listener gets onConnected once both
 * the receiver is registered and the service is connected, whichever happens first.
 * registerReceiver and unregisterReceiver must be called as a pair, as must bind and unbind.
 */
package com.prileza.host;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Messenger;

import com.prileza.utils.common.WLog;

import java.util.List;

public final class ServiceLinkImpl implements ServiceLink
{
	ServiceListener listener;
	
	/**
	 * True while onConnected is owed: the receiver was registered with no messenger yet, or the
	 * service disconnected. LinkConnection clears it and calls onConnected on the next connect.
	 */
	boolean reconnectPending = false;

	private BroadcastReceiver receiver = new LinkReceiver(this);

	private ServiceConnection connection = new LinkConnection(this);
	
	/**
	 * Set by LinkConnection and cleared by unbind, because Android does not call
	 * onServiceDisconnected for a client-side unbind.
	 */
	Messenger messenger;
	
	/**
	 * True only after a successful bindService; it guards unbind.
	 */
	private boolean bound;
	
	private Context context;
	
	/**
	 * Prefix for log lines; while it is null, log writes nothing.
	 */
	private String tag;
	
	ServiceLinkImpl(ServiceListener listener, Context context)
	{
		this.listener = listener;
		this.context = context;
	}

	private void log(String message)
	{
		if (tag != null)
			WLog.v(tag + ": " + message);
	}

	@Override
	public final void unregisterReceiver()
	{
		// Android throws IllegalArgumentException if the receiver is not currently registered.
		context.unregisterReceiver(receiver);
	}

	@Override
	public final void setTag(String newTag)
	{
		tag = newTag;
	}
	
	@Override
	public final boolean bind(boolean checkRunning)
	{
		// With checkRunning, binding happens only if HostService already runs, since
		// BIND_AUTO_CREATE below would otherwise create it.
		if (checkRunning)
		{
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running service, so HostService is not cut off from
			// the list.
			List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

			boolean running = false;
			for (RunningServiceInfo serviceInfo : services)
			{
				if (HostService.class.getName().equals(serviceInfo.service.getClassName()))
				{
					running = true;
					break;
				}
			}

			if (!running)
			{
				log("service not running");
				return false;
			}
		}
		
		boolean bindOk = context.bindService(new Intent(context, HostService.class), connection, Context.BIND_AUTO_CREATE);
		if (!bindOk)
		{
			log("bind failure");
			return false;
		}
		
		bound = true;
		return true;
	}

	@Override
	public final void registerReceiver()
	{
		// Only senders holding the permission reach the receiver. If the service is already
		// connected, the listener hears onConnected immediately; otherwise reconnectPending defers
		// it to LinkConnection.
		context.registerReceiver(receiver, listener.getFilter(), "com.netop.host.DYNAMIC_BROADCASTS", null);

		if (messenger == null)
			reconnectPending = true;
		else
			listener.onConnected();
	}

	@Override
	public final void unbind()
	{
		// Skipped while not bound, so calling unbind twice or after a failed bind never calls
		// unbindService.
		if (bound) 
		{
			context.unbindService(connection);
			bound = false;
			messenger = null;
		}
	}

	@Override
	public final Messenger getMessenger()
	{
		return messenger;
	}
}
