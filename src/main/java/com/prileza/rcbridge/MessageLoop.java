package com.prileza.rcbridge;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs input injection on its own "inject" HandlerThread, so callers never block on the listener.
 */
public final class MessageLoop
{
	private HandlerThread handlerThread;
	private Handler handler;
	private final Handler.Callback callback;
	InputListener listener;

	public MessageLoop( InputListener listener )
	{
		callback = new LoopCallback( this );
		this.listener = listener;
	}

	/**
	 * Does nothing on repeat calls while running. After stop(), a new thread is created.
	 */
	public final void start()
	{
		if ( handlerThread == null )
		{
			handlerThread = new HandlerThread( "inject" );
			handlerThread.start();
			handler = new Handler( handlerThread.getLooper(), callback );
		}
	}

	/**
	 * Messages posted before start() or after the handler exists but with no loop are dropped
	 * silently.
	 */
	public final void post( Message message )
	{
		if ( handler != null )
		{
			handler.sendMessage( message );
		}
	}

	public final void stop()
	{
		if ( handlerThread != null )
		{
			handlerThread.getLooper().quit();
			try
			{
				// Waits up to 5 seconds for the loop thread. If it is still alive afterwards, the
				// whole process is killed instead of leaking a stuck thread.
				handlerThread.join( 5000 );
			}
			catch ( InterruptedException ignore )
			{
			}
			if ( handlerThread.isAlive() )
			{
				android.os.Process.killProcess( android.os.Process.myPid() );
			}
			handlerThread = null;
		}
	}
}
