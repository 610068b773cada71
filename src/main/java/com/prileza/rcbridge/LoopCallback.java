package com.prileza.rcbridge;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Turns message codes into listener calls: 6 KeyEvent, 7 key code, 8 text, 9 motion, 10 touch, and
 * 11/12/13 synthetic down/move/up at arg1, arg2.
 */
final class LoopCallback implements Handler.Callback
{
	/**
	 * Start time of the current synthetic gesture. 0 means no gesture is open.
	 */
	private long downTime;
	final MessageLoop owner;

	LoopCallback( MessageLoop owner )
	{
		this.owner = owner;
		this.downTime = 0;
	}

	public final boolean handleMessage( Message message )
	{
		try
		{
			switch ( message.what )
			{
				case 7:
					owner.listener.onKeyCode( message.arg1 );
					break;
				case 8:
					// The text is read from the null key of the data bundle.
					String text = message.getData().getString( null );
					if ( text != null )
					{
						owner.listener.onText( text );
					}
					break;
				case 6:
					if ( message.obj != null && message.obj instanceof KeyEvent )
					{
						owner.listener.injectKey( (KeyEvent) message.obj );
					}
					else
					{
						owner.listener.onInvalidInput( "KeyEvent required" );
					}
					break;
				case 10:
					if ( message.obj != null && message.obj instanceof MotionEvent )
					{
						owner.listener.onTouchEvent( (MotionEvent) message.obj );
					}
					else
					{
						owner.listener.onInvalidInput( "MotionEvent required" );
					}
					break;
				case 9:
					if ( message.obj != null && message.obj instanceof MotionEvent )
					{
						owner.listener.onMotionEvent( (MotionEvent) message.obj );
					}
					else
					{
						owner.listener.onInvalidInput( "MotionEvent required" );
					}
					break;
				case 11:
				{
					// A down starts a new gesture. Its time is both the down time and the event
					// time.
					downTime = android.os.SystemClock.uptimeMillis();
					MotionEvent event = MotionEvent.obtain( downTime, downTime,
							MotionEvent.ACTION_DOWN, message.arg1, message.arg2, 0 );
					owner.listener.onTouchEvent( event );
				}
				break;
				case 12:
				{
					long uptime = android.os.SystemClock.uptimeMillis();
					// A move or up without a prior down uses its own time as the down time.
					if ( downTime == 0 )
					{
						downTime = uptime;
					}
					MotionEvent event = MotionEvent.obtain( downTime, uptime,
							MotionEvent.ACTION_MOVE, message.arg1, message.arg2, 0 );
					owner.listener.onTouchEvent( event );
				}
				break;
				case 13:
				{
					long uptime = android.os.SystemClock.uptimeMillis();
					if ( downTime == 0 )
					{
						downTime = uptime;
					}
					MotionEvent event = MotionEvent.obtain( downTime, uptime,
							MotionEvent.ACTION_UP, message.arg1, message.arg2, 0 );
					owner.listener.onTouchEvent( event );
					// Closes the gesture so the next move starts fresh.
					downTime = 0;
				}
				break;
			}
		}
		catch ( SecurityException se )
		{
			// A SecurityException is reported with error 7, and any other exception with error 0.
			// The message is always consumed, since true is returned.
			owner.listener.onError( message, 7, se.getMessage() );
		}
		catch ( Exception e )
		{
			owner.listener.onError( message, 0, e.getMessage() );
		}
		return true;
	}
}
