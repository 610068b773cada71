package com.prileza.utils.common;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils
{
	public static void closeQuietly(Closeable closeable)
	{
		try {
			closeable.close();
		} catch (IOException e) {
			WLog.v("IoUtils: close failed", e);
		}
	}
}
