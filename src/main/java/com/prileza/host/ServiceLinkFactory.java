package com.prileza.host;

import android.content.Context;

public final class ServiceLinkFactory
{
	/**
	 * When set, it supplies every link created afterwards, and the listener and context given to
	 * create are then not used.
	 */
	public static ServiceLinkProvider provider;

	public static ServiceLink create(ServiceListener listener, Context context)
	{
		if (provider != null) 	return provider.createLink();
		else 					return new ServiceLinkImpl(listener, context);
	}
}
