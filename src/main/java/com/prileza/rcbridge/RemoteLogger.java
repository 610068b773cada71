package com.prileza.rcbridge;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Static log sink that writes to logcat and can also forward messages to a remote Messenger. Each
 * sink has its own threshold.
 */
public class RemoteLogger
{
	// levels: 1 verbose, 2 info, 3 warning
	private static Messenger messenger;
	private static int logcatLevel = 2;
	private static int messengerLevel = 1;

	public static synchronized void clearMessenger()
	{
		messenger = null;
	}

	/**
	 * Not synchronized, so a thread may see the new levels a little late. The worst result is one
	 * extra or one missing log line.
	 */
	public static void setLevels( int logcatLevel, int messengerLevel )
	{
		RemoteLogger.logcatLevel = logcatLevel;
		RemoteLogger.messengerLevel = messengerLevel;
	}

	public static synchronized void setMessenger( Messenger messenger )
	{
		RemoteLogger.messenger = messenger;
	}

	public static void warn( String msg, Throwable ex )
	{
		if ( logcatLevel <= 3 )
		{
			Log.w( "com.prileza.rcbridge", msg, ex );
		}
		if ( messengerLevel <= 3 )
		{
			sendToMessenger( msg, ex );
		}
	}

	public static void warn( String msg )
	{
		warn( msg, null );
	}

	public static void info( String msg, Throwable ex )
	{
		if ( logcatLevel <= 2 )
		{
			Log.i( "com.prileza.rcbridge", msg, ex );
		}
		if ( messengerLevel <= 2 )
		{
			sendToMessenger( msg, ex );
		}
	}

	public static void info( String msg )
	{
		info( msg, null );
	}

	public static void verbose( String msg, Throwable ex )
	{
		if ( logcatLevel <= 1 )
		{
			// Verbose messages use Log.i, because the logcatLevel check decides whether they
			// appear at all.
			Log.i( "com.prileza.rcbridge", msg, ex );
		}
		if ( messengerLevel <= 1 )
		{
			sendToMessenger( msg, ex );
		}
	}

	public static void verbose( String msg )
	{
		verbose( msg, null );
	}

	// private functions

	private static void sendToMessenger( String msg, Throwable ex )
	{
		Messenger m;
		// Copies the field under the lock, so send() runs outside it and a concurrent
		// clearMessenger cannot null the reference midway.
		synchronized ( RemoteLogger.class )
		{
			m = messenger;
		}
		if ( m != null )
		{
			try
			{
				try
				{
					// The receiver expects what=16. The text goes under the null key of the data
					// bundle.
					Message message = Message.obtain( null, 16 );
					if ( message != null )
					{
						Bundle bundle = message.getData();
						// Example: msg "x" with an IOException "y" gives "x,
						// ex:java.io.IOException, y".
						String text = ex == null ? msg :
								String.format( "%s, ex:%s, %s", msg, ex.getClass().getName(), ex.getMessage() );
						bundle.putString( null, text );
						m.send( message );
					}
				}
				catch ( RemoteException ignore )
				{
				}
			}
			catch ( Exception ignore )
			{
			}
		}
	}
}
