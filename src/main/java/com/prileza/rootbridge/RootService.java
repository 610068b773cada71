package com.prileza.rootbridge;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.android.internal.os.RuntimeInit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Entry point of a separate process started with main(). It hosts RootBridgeService and hands its
 * Messenger to the app by broadcast.
 */
class RootService
{
	public static boolean useZygoteInit = true;
	RootBridgeService bridge;

	RootService()
	{
		this.bridge = new RootBridgeService();
	}

	private static String getSeContext()
	{
		Process p = null;
		BufferedReader reader = null;
		String context;
		try
		{
			// Reads the SELinux context of this process for logging. It returns null on failure or
			// when there is no output.
			p = Runtime.getRuntime().exec( "id -Z" );
			reader = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
			context = reader.readLine();
			p.waitFor();
		}
		catch ( InterruptedException e )
		{
			return null;
		}
		catch ( IOException e )
		{
			return null;
		}
		finally
		{
			if ( p != null )
			{
				p.destroy();
			}
			if ( reader != null )
			{
				try
				{
					reader.close();
				}
				catch ( IOException ignored )
				{
				}
			}
		}
		return context;
	}

	/**
	 * Uses reflection because ActivityThread is a hidden class. systemMain creates the thread that
	 * supplies a Context in a process with no app.
	 */
	private static Context getSystemContext()
	{
		Context context = null;
		try
		{
			Class<?> activityThread = Class.forName( "android.app.ActivityThread" );
			Method systemMain = activityThread.getMethod( "systemMain" );
			Method getSystemContext = activityThread.getMethod( "getSystemContext" );
			Object thread = systemMain.invoke( null, ( Object[] ) null );
			context = ( Context ) getSystemContext.invoke( thread, ( Object[] ) null );
		}
		catch ( Exception e )
		{
			Log.v( "RootBridge", "Failed to obtain system context: " + e.getMessage() );
		}
		return context;
	}

	public static void main( String[] args )
	{
		StringBuilder builder = new StringBuilder();
		for ( String arg : args )
		{
			builder.append( arg ).append( ' ' );
		}
		Log.v( "RootBridge", "Launched with args: " + builder.toString() );
		if ( android.os.Build.VERSION.SDK_INT >= 21 )
		{
			String seContextInfo = getSeContext();
			if ( seContextInfo != null )
			{
				Log.v( "RootBridge", "Launched with SE context: " + seContextInfo );
			}
		}

		try
		{
			// zygote init is skipped on API 23 and later while useZygoteInit is set
			boolean skipZygoteInit = useZygoteInit && ( android.os.Build.VERSION.SDK_INT >= 23 );
			if ( !skipZygoteInit )
			{
				try
				{
					boolean initialized = false;
					try
					{
						// Tries the three-argument zygoteInit first on API 21 and later. A
						// NoSuchMethodError falls through to the older two-argument form, then to
						// zygoteInitNative.
						if ( android.os.Build.VERSION.SDK_INT >= 21 )
						{
							RuntimeInit.class.getMethod( "zygoteInit", int.class, String[].class, ClassLoader.class ).invoke( null, 0, null, null );
							initialized = true;
						}
					}
					catch ( NoSuchMethodError | NoSuchMethodException ignored )
					{
					}
					if ( !initialized )
					{
						try
						{
							RuntimeInit.class.getMethod( "zygoteInit", int.class, String[].class ).invoke( null, 0, null );
						}
						catch ( NoSuchMethodError | NoSuchMethodException ignored )
						{
							RuntimeInit.class.getMethod( "zygoteInitNative" ).invoke( null );
						}
					}
				}
				catch ( NullPointerException ignored )
				{
				}
				catch ( java.lang.reflect.InvocationTargetException e )
				{
					// the init methods are called by name: what they throw comes wrapped
					if ( !( e.getCause() instanceof NullPointerException ) )
					{
						throw new RuntimeException( "Runtime init failed: " + e.getCause() );
					}
				}
				catch ( Exception e )
				{
					throw new RuntimeException( "Runtime init failed: " + e.getMessage() );
				}
			}

			// Prepares a Looper so Handler and Messenger objects can be created on this thread.
			// loop() below then blocks until shutdown.
			Looper.prepare();
			RootService service = new RootService();
			Context context = getSystemContext();
			if ( context != null )
			{
				// Only receivers holding the dynamic-broadcast permission get the bridge
				// Messenger.
				Intent intent = new Intent( "RootBridgeBinder" );
				intent.putExtra( "wsmRootBridge", service.bridge.messenger );
				service.bridge.attachContext( context );
				context.sendBroadcast( intent, "com.netop.host.DYNAMIC_BROADCASTS" );
			}
			else
			{
				// Without a context, the Messenger cannot be handed over, so the process exits.
				Log.w( "RootBridge", "Exit because failed to obtain context" );
				android.os.Process.killProcess( android.os.Process.myPid() );
				return;
			}

			Log.v( "RootBridge", "Service Registered" );
			Looper.loop();
			Log.v( "RootBridge", "Shutdown" );
			// The process is killed whenever the loop ends or anything throws, so no
			// half-initialized process is left behind.
			android.os.Process.killProcess( android.os.Process.myPid() );
		}
		catch ( Throwable t )
		{
			Log.e( "RootBridge", "Exception: ", t );
			android.os.Process.killProcess( android.os.Process.myPid() );
		}
	}
}
