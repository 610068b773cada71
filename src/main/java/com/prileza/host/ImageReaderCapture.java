/*
 * ScreenshotCapture backed by an ImageReader. startCapture creates or reuses an RGBA reader sized
 * to the request and attaches an ImageReaderListener, whose callbacks pass each frame to the
 * shared NativeScreenshot. The reader is rebuilt whenever the requested size differs from the one
 * it was made for, and release returns this object to the unbuilt state.
 */
package com.prileza.host;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.os.IBinder;
import android.os.Parcelable;

import com.prileza.utils.common.WLog;

final class ImageReaderCapture extends ScreenshotCapture {

	NativeScreenshot nativeScreenshot = null;
	private ImageReader imageReader = null;
	private ImageReaderListener listener = null;
	private Point lastSize = null;
	private final boolean isLegacy = false;
	/**
	 * Lets the first creation failure after a release go unlogged; later failures are logged.
	 */
	private boolean firstFailure = true;

	public ImageReaderCapture(NativeScreenshot screenshot) {
		nativeScreenshot = screenshot;
	}
	
	private void attachListener(ImageReader imageReader, IBinder binder) {
		// The listener is replaced only for a new binder, but it is reattached on every call.
		if (listener == null || listener.getBinder() != binder) {
			listener = new ImageReaderListener(this, binder);
		}
		imageReader.setOnImageAvailableListener(listener, AppHost.getInstance().hostService.handler);
	}


	@Override
	public final void releaseImage(Object img) {
		if(img != null) {
			Image image = (Image) img;
			image.close();
		}
	}

	@Override
	public final boolean startCapture(Point videoSize, IBinder binder) {
		// videoSize is null: get default screen size and use it
		if (videoSize == null) {
			videoSize = new Point();
			ZoomCalculator.getRealScreenSize(videoSize);
		}

		// recreate imageReader when screen size changes
		if((lastSize == null || !videoSize.equals(lastSize)) && imageReader != null) {
			release();
		}

		boolean isSuccess= true;
		if (imageReader != null) {
			attachListener(imageReader, binder);
		}
		else {
			new StringBuilder("MediaScreenshot: create new ImageReader size:").append(videoSize.x).append("x")
					.append(videoSize.y).append(", format: 1");
			imageReader = ImageReader.newInstance(videoSize.x, videoSize.y, PixelFormat.RGBA_8888, 3);
			
			if(imageReader == null) {
				if(!firstFailure) {
					WLog.w("CAPTURE_SCREEN failed to create ImageReader", null);
				}
				firstFailure = false;
				isSuccess = false;
			}
			else {
				// A copy is kept so later changes to the caller's Point do not alter the recorded
				// size.
				lastSize = new Point(videoSize);
				attachListener(imageReader, binder);
			}
		}

		return isSuccess;
	}

	@Override
	public final Parcelable getSurface() {
		// Must follow a successful startCapture, since imageReader is null before that and after
		// release.
		return imageReader.getSurface();
	}

	@Override
	public final void release() {
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
		lastSize = null;
		firstFailure = true;		
	}

}
