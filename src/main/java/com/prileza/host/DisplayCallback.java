/*
 * Receives state changes of the MediaProjection virtual display and only logs them; none of the
 * three callbacks uses the stored capture.
 */
package com.prileza.host;

import android.hardware.display.VirtualDisplay;

import com.prileza.utils.common.WLog;

final class DisplayCallback extends VirtualDisplay.Callback {
    final MediaProjectionCapture capture;

    DisplayCallback(MediaProjectionCapture capture) {
        this.capture = capture;
    }

    @Override
    public final void onPaused() {
        WLog.v("MediaProjection: virtual display paused");
    }

    @Override
    public final void onResumed() {
        WLog.v("MediaProjection: virtual display resumed");
    }

    @Override
    public final void onStopped() {
        WLog.v("MediaProjection: virtual display stopped");
    }
}
