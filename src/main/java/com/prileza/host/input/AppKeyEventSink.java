package com.prileza.host.input;

import android.view.KeyEvent;

import com.prileza.host.AppHost;

/**
 * Implementation of the <code>InjectionDriver</code> protocol for application
 * scope event injection.
 * 
 */
final class AppKeyEventSink implements InjectionDriver {

    /**
     * Sends the key event into the application.
     *
     * @param key
     *            key event to send
     */
    @Override
    public final void injectKey(final KeyEvent key) {
        // The key goes to the host application only, not to the system.
        AppHost.sendKeypressEvent(key);
    }

}
