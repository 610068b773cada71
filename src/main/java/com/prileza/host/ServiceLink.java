/*
 * Operations a client uses to bind to the host service, receive its broadcasts and reach its
 * Messenger.
 */
package com.prileza.host;

import android.os.Messenger;

public interface ServiceLink
{
	void unregisterReceiver();

	void setTag(String tag);
	
	boolean bind(boolean checkRunning);

	void registerReceiver();

	void unbind();

	Messenger getMessenger();
}
