/*
 * Forwards each new-image notification from an ImageReader to
 * MediaProjectionCapture.onImageAvailable without reading the reader itself, and stores a binder
 * that getBinder returns.
 */
package com.prileza.host;

import android.media.ImageReader;
import android.os.IBinder;

final class ImageListener implements ImageReader.OnImageAvailableListener {
    final MediaProjectionCapture capture;
    private IBinder binder;

    public ImageListener(MediaProjectionCapture capture, IBinder binder) {
        this.capture = capture;
        this.binder = binder;
    }

    public final IBinder getBinder() {
        return binder;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        capture.onImageAvailable();
    }
}
