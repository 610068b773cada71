package com.prileza.rootbridge;

import android.content.Context;
import android.os.IPowerManager;
import android.os.PowerManager;

import com.prileza.rcbridge.RemoteLogger;

/**
 * Reboots or shuts down the device through IPowerManager, trying newer signatures before older
 * ones.
 */
final class PowerRebootHelper
{
	private IPowerManager powerManager;
	private int capabilities;
	private Context context;

	PowerRebootHelper( IPowerManager powerManager, Context context )
	{
		this.powerManager = powerManager;
		this.context = context;
		if ( this.powerManager == null )
		{
			capabilities = 0;
		}
		else
		{
			// bit 1: reboot, bit 2: shutdown
			capabilities = 1;

			try
			{
				// The three-argument shutdown is checked first. Either signature found sets bit 2.
				Class<?>[] params_shutdown = new Class[]{Boolean.TYPE, String.class, Boolean.TYPE};
				if ( this.powerManager.getClass().
						getMethod( "shutdown", params_shutdown ) != null )
				{
					capabilities |= 2;
					return;
				}
			}
			catch ( Exception ignored )
			{
			}

			try
			{
				Class<?>[] params_shutdown = new Class[]{Boolean.TYPE, Boolean.TYPE};
				if ( this.powerManager.getClass().
						getMethod( "shutdown", params_shutdown ) != null )
				{
					capabilities |= 2;
					return;
				}
			}
			catch ( Exception ignored )
			{
			}
			RemoteLogger.verbose( "Shutdown is not available" );
		}
	}

	private boolean tryStandardReboot()
	{
		boolean result = false;
		if ( context != null )
		{
			try
			{
				((PowerManager)context.getSystemService( "power" )).reboot( null );
				result = true;
			}
			catch ( Exception e )
			{
				RemoteLogger.verbose( "Standard reboot failed", e );
			}
		}
		return result;
	}

	private String tryLegacyReboot()
	{
		String error = null;
		try
		{
			invokeLegacy( "reboot", new Class[]{String.class}, (Object) null );
		}
		catch ( LinkageError error_reboot23 )
		{
			error = "No android 2.3 reboot method";
		}
		catch ( Throwable tr )
		{
			error = "Android 2.3 reboot failed: " + tr.getMessage();
		}
		return error;
	}

	private String tryReboot42()
	{
		String error = null;
		try
		{
			powerManager.reboot( false, null, true );
		}
		catch ( LinkageError error_reboot42 )
		{
			error = "No android 4.2 reboot method";
		}
		catch ( Throwable tr )
		{
			error = "Android 4.2 reboot failed: " + tr.getMessage();
		}
		return error;
	}

	/**
	 * The legacy overloads are gone from the current SDK, so they are called by name: a missing
	 * method comes out as NoSuchMethodError and what the method throws is rethrown as is.
	 */
	private void invokeLegacy( String name, Class<?>[] types, Object... args ) throws Throwable
	{
		try
		{
			powerManager.getClass().getMethod( name, types ).invoke( powerManager, args );
		}
		catch ( java.lang.reflect.InvocationTargetException e )
		{
			throw e.getCause();
		}
		catch ( ReflectiveOperationException e )
		{
			throw new NoSuchMethodError( name );
		}
	}

	private String tryShutdownLegacy()
	{
		// Starts as an error so that a LinkageError leaves the error set. Only a successful call
		// clears it.
		String error = "No android 4.2 shutdown method";
		try
		{
			invokeLegacy( "shutdown", new Class[]{Boolean.TYPE, Boolean.TYPE}, false, true );
			error = null;
		}
		catch ( LinkageError error_shutdown23 )
		{
		}
		catch ( Throwable tr )
		{
			error = "Android 4.2 shutdown failed: " + tr.getMessage();
		}
		return error;
	}

	private String tryShutdown42()
	{
		String error = null;
		try
		{
			powerManager.shutdown( false, null, true );
		}
		catch ( LinkageError error_shutdown42 )
		{
			error = "No android 4.2 shutdown method";
		}
		catch ( Throwable tr )
		{
			error = "Android 4.2 shutdown failed: " + tr.getMessage();
		}
		return error;
	}

	// public methods

	public final int getCapabilities()
	{
		return capabilities;
	}

	/**
	 * Returns null on success, otherwise the last error message. The newer signature is tried
	 * before the legacy one.
	 */
	public final String shutdown()
	{
		String error = null;
		if ( powerManager == null )
		{
			error = "Failed to bind the power manager service";
		}
		else
		{
			error = tryShutdown42();
			if ( error != null )
			{
				RemoteLogger.verbose( error );
				error = tryShutdownLegacy();
			}
		}
		return error;
	}

	/**
	 * Returns null on success. Fallback order: standard PowerManager, the three-argument
	 * IPowerManager reboot, then the one-argument reboot.
	 */
	public final String reboot()
	{
		String error = null;
		if ( !tryStandardReboot() )
		{
			if ( powerManager == null )
			{
				error = "Failed to bind the power manager service";
			}
			else
			{
				error = tryReboot42();
				if ( error != null )
				{
					RemoteLogger.verbose( error );
					error = tryLegacyReboot();
					if ( error != null )
					{
						RemoteLogger.warn( error );
					}
				}
			}
		}
		return error;
	}
}
