/*
 * Capture back end that does nothing: startCapture always reports failure, getSurface returns
 * null, and image release only logs.
 */
package com.prileza.host;

import android.graphics.Point;
import android.os.IBinder;
import android.os.Parcelable;

import com.prileza.utils.common.WLog;

final class StubScreenshotCapture extends ScreenshotCapture {

	@Override
	public final void releaseImage(Object img) {
		WLog.v("MediaScreenshot: closeImage stub!");
	}

	@Override
	public final boolean startCapture(Point videoSize, IBinder binder) {
		return false;
	}

	@Override
	public final Parcelable getSurface() {
		WLog.v("MediaScreenshot: surface stub!");
		// Callers get no surface to render into.
		return null;
	}

	@Override
	public final void release() {
	}
}
