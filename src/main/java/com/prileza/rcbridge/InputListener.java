package com.prileza.rcbridge;

import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Receives decoded input from LoopCallback on the loop thread.
 */
public interface InputListener
{
	void onInvalidInput( String error );

	/**
	 * The error is 7 for a SecurityException and 0 otherwise.
	 */
	void onError( Message msg, int error, String details );

	void onText( String text );

	void injectKey( KeyEvent event );

	void onKeyCode( int code );

	void onMotionEvent( MotionEvent event );

	void onTouchEvent( MotionEvent event );
}
