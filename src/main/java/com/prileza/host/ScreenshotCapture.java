/*
 * Common contract for screen capture back ends: start with a size and binder, expose the output
 * surface, and release images and resources.
 */
package com.prileza.host;

import android.graphics.Point;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.SurfaceControl;

import com.prileza.utils.common.WLog;

abstract class ScreenshotCapture {

	abstract void releaseImage(Object image);

	@SuppressWarnings("boxing")
	public static IBinder getBuiltInDisplayToken() {
		IBinder builtInDisplayToken = null;
		try {
			// getBuiltInDisplay(BUILT_IN_DISPLAY_ID_MAIN = 0) is gone from the current SDK: called by name
			builtInDisplayToken = (IBinder) SurfaceControl.class.getMethod("getBuiltInDisplay", int.class).invoke(null, 0);
		} catch (LinkageError | ReflectiveOperationException e) {
			WLog.w("MediaScreenshot: failed to get built-in display");
		}
		return builtInDisplayToken;
	}

	abstract boolean startCapture(Point videoSize, IBinder binder);

	abstract Parcelable getSurface();

	abstract void release();
}
