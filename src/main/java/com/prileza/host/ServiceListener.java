/*
 * Callbacks driven by ServiceLinkImpl: the filter for its receiver, each matching broadcast, and
 * service connect and disconnect.
 */
package com.prileza.host;

import android.content.IntentFilter;
import android.os.Bundle;

public interface ServiceListener
{
	IntentFilter getFilter();
	
	void onBroadcast(String action, Bundle data);
	
	void onConnected();

	void onDisconnected();
}
