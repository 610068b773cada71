package com.prileza.utils.common;

import android.util.Log;

import com.prileza.app.CurrentApplication;

/**
 * The app's log: every line goes to the Android log under CurrentApplication.logTag. Verbose lines
 * are written only at verbosity mode 1 or more.
 */
public final class WLog
{
	private static int verbosityMode = 0;

	public static void setVerbosityMode(int mode)
	{
		verbosityMode = mode;
	}

	public static int getVerbosityMode()
	{
		return verbosityMode;
	}

	/**
	 * Notes in the log that the native trace log is loaded.
	 */
	public static void setDtlLogAvailable()
	{
		v("WLog: native trace log available");
	}

	public static void v(String msg)
	{
		v(msg, (Throwable) null);
	}

	public static void v(String msg, String detail)
	{
		v(msg + " " + detail, (Throwable) null);
	}

	public static void v(String msg, Throwable t)
	{
		if (verbosityMode >= 1)
			Log.v(CurrentApplication.logTag, msg, t);
	}

	public static void i(String msg)
	{
		Log.i(CurrentApplication.logTag, msg);
	}

	public static void w(String msg)
	{
		Log.w(CurrentApplication.logTag, msg);
	}

	public static void w(String msg, Throwable t)
	{
		Log.w(CurrentApplication.logTag, msg, t);
	}

	public static void e(String msg, Throwable t)
	{
		Log.e(CurrentApplication.logTag, msg, t);
	}

	public static void logUnhandledException(int tid, String threadName, Throwable t)
	{
		Log.e(CurrentApplication.logTag, "Unhandled exception in thread " + tid + " (" + threadName + ")", t);
	}
}
