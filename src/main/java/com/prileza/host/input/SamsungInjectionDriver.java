package com.prileza.host.input;

import android.app.enterprise.remotecontrol.RemoteInjection;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.prileza.rcbridge.InputListener;
import com.prileza.utils.common.WLog;

/**
 * Implementation of the input injection driver interface for Samsung devices.
 * 
 */
public final class SamsungInjectionDriver implements InputListener {

    /**
     * String to be added to log messages.
     */
    private static String logPrefix = "InjectionDriverSamsung: ";
    /**
     * Provides access to the injection API.
     */
    private RemoteInjection remoteInjection;

    /**
     * Tries to create an instance of the driver.
     * 
     * @return created instance or null, if failed to instantiate it.
     */
    public static SamsungInjectionDriver create() {
        // Stays null if getInstance() throws or returns null; create() then returns null instead
        // of a driver.
        RemoteInjection remoteInjection = null;
        try {
            // Referencing RemoteInjection on a device without the Samsung API raises a
            // LinkageError at this point, not a checked exception.
            remoteInjection = RemoteInjection.getInstance();
            // A null instance (no remote control permission) gives no driver.
            if (remoteInjection != null) {
                WLog.v("RemoteInjection.getInstance() returned " + remoteInjection.toString());
                return new SamsungInjectionDriver(remoteInjection);
            }
        } catch (LinkageError e) {
            WLog.v(logPrefix + "RemoteInjection API is not found");
        } catch (Exception e) {
            WLog.v(logPrefix + e.getMessage());
        }
        return null;
    }

    /**
     * Checks, if the RemoteControl permission is granted.
     * 
     * @param context
     *            valid application context
     * @return true if it is granted, false otherwise
     */
    public static boolean hasInjectionPermission(Context context) {
        PackageManager pm = context.getPackageManager();
        // Only checks the grant for this package; it says nothing about whether the API instance
        // is usable.
        int r = pm.checkPermission("android.permission.sec.MDM_REMOTE_CONTROL", context.getPackageName());
        return r == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Private, constructs the driver around the given injection API instance.
     *
     * @param remoteInjection
     *            instance of the RemoteInjection
     */
    private SamsungInjectionDriver(final RemoteInjection remoteInjection) {
        this.remoteInjection = remoteInjection;
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onKeyCode(final int keyStroke) {
        // Generate key down and key up events.
        injectKey(new KeyEvent(KeyEvent.ACTION_DOWN, keyStroke));
        // Both events get the same constructor-set times, so down and up carry no real hold
        // duration.
        injectKey(new KeyEvent(KeyEvent.ACTION_UP, keyStroke));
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
        final boolean retval = remoteInjection.injectKeyEvent(key, false);
        // Failures are only logged through onInvalidInput; the caller never learns the event was
        // dropped.
        if (!retval) {
            onInvalidInput("RemoteInjection.injectKeyEvent failed");
        }
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onMotionEvent(final MotionEvent motion) {
        // Feed the motion event to the injection API.
        remoteInjection.injectTrackballEvent(motion, false);
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onText(final String text) {
        // A null text is ignored silently; an empty string yields no events and nothing is
        // injected.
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
            // getEvents returns null when a character has no key mapping, so one unmappable
            // character drops the whole string.
            final KeyEvent[] events = keyCharMap.getEvents(text.toCharArray());
            if (events != null) {
                // Feed the event sequence to the injection API.
                for (int idx = 0; idx < events.length; idx++) {
                    // Change the timestamps to be suitable for actual injection.
                    final KeyEvent key = KeyEvent.changeTimeRepeat(
                            events[idx], SystemClock.uptimeMillis(), 0);
                    // Each event is restamped with the current uptime, so the keys of a string are
                    // injected in order but with fresh times.
                    injectKey(key);
                }
            }
        }
    }

    /**
     * Implementation of the @see InputListener protocol method.
     */
    @Override
    public final void onTouchEvent(final MotionEvent event) {
        // Feed the motion event to the injection API.
        final boolean retval = remoteInjection.injectPointerEvent(event, false);
        if (!retval) {
            onInvalidInput("RemoteInjection.injectPointerEvent failed");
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
