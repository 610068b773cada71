package com.prileza.host.input;

import android.os.Build;
import android.os.Message;
import android.os.RemoteControl;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.prileza.rcbridge.InputListener;
import com.prileza.utils.common.WLog;

/**
 * Implementation of the input injection driver interface for Sony devices.
 * 
 */
public final class SonyInjectionDriver implements InputListener {

    /**
     * String to be added to log messages.
     */
    private static String logPrefix = "InjectionDriverSony: ";
    /**
     * Provides access to the injection API.
     */
    private RemoteControl remoteControl;

    /**
     * Returns description for an exception.
     *
     * @param error
     *            exception to be described
     */
    private static String describeError(final Exception error) {
        String desc = "";
        final String msg = error.getMessage();
        if (TextUtils.isEmpty(msg)) {
            // The simple class name is the fallback, so a log line is never just an empty message.
            desc = error.getClass().getSimpleName();
        } else {
            desc = error.getClass().getSimpleName() + ": " + msg;
        }
        return desc;
    }

    /**
     * Constructs a Sony injection driver.
     * 
     * @param remoteControl
     *            instance of the Sony RemoteControl class
     */
    public SonyInjectionDriver(final RemoteControl remoteControl) {
        this.remoteControl = remoteControl;
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onKeyCode(final int key) {
        // Generate key down and key up events.
        injectKey(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        injectKey(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onError(final Message msg, final int error, final String desc) {
        WLog.w(logPrefix + desc);
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void injectKey(final KeyEvent key) {
        // Feed the key event to the injection API.
        try {
            // Any exception from the call is caught and logged; the key is then lost and nothing
            // is retried.
            remoteControl.a(key);
        } catch (Exception e) {
            onInvalidInput("sendKeySync failed with error: " + describeError(e));
        }
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onMotionEvent(final MotionEvent motion) {
        // Motion events share the pointer path here, unlike the trackball injection used by the
        // Samsung driver.
        onTouchEvent(motion);
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onText(final String text) {
        if (text != null) {
            // Convert the text to key event sequence.
            KeyCharacterMap keyCharMap;
            // The virtual keyboard map exists from API 11; older releases fall back to keyboard id
            // 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                keyCharMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            } else {
                keyCharMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
            }
            // A null result, from an unmappable character, drops the whole text.
            final KeyEvent[] events = keyCharMap.getEvents(text.toCharArray());
            if (events != null) {
                // Feed the event sequence to the injection API.
                for (int idx = 0; idx < events.length; idx++) {
                    // Change the timestamps to be suitable for actual injection.
                    final KeyEvent key = KeyEvent.changeTimeRepeat(
                            events[idx], SystemClock.uptimeMillis(), 0);
                    injectKey(key);
                }
            }
        }
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onTouchEvent(final MotionEvent motion) {
        // Feed the motion event to the injection API.
        try {
            // Failures end up in the same log path as invalid input.
            remoteControl.a(motion);
        } catch (Exception e) {
            onInvalidInput("sendPointerSync failed with error: " + describeError(e));
        }
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onInvalidInput(final String desc) {
        WLog.v(logPrefix + desc);
    }
}
