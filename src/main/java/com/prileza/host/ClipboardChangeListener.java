package com.prileza.host;

import android.content.ClipData;
import android.content.ClipboardManager;

/**
 * While a guest is connected, hands each new clipboard text to the engine.
 */
final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    final HostService service;
    final ClipboardManager clipboard;

    ClipboardChangeListener(HostService service, ClipboardManager clipboard) {
        this.service = service;
        this.clipboard = clipboard;
    }

    @Override
    public final void onPrimaryClipChanged() {
        ClipData clip = clipboard.getPrimaryClip();

        // Only the first item is sent; with no engine the change is dropped, not queued.
        if (clip != null && clip.getItemCount() > 0 && service.appHost != null) {
            // coerceToText also turns URI and intent items into text.
            CharSequence text = clip.getItemAt(0).coerceToText(service);

            service.appHost.setClipboardText(text.toString());
        }
    }
}
