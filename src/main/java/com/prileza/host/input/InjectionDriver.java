package com.prileza.host.input;

import android.view.KeyEvent;

/**
 * Protocol for a key event injection driver.
 * 
 */
public interface InjectionDriver {

    /**
     * Injects the given key event.
     *
     * @param key
     *            key event to be injected
     */
    void injectKey (final KeyEvent key);
}
