/*
 * Receives each new frame from an ImageReaderCapture's reader on the host handler and forwards its
 * first plane to the native screenshot, together with the binder of the request that installed
 * this listener. If the frame cannot be acquired or read, a magenta frame of matching size is sent
 * instead. The callback then ends with signalResponse for that binder.
 */
package com.prileza.host;

import android.media.Image;
import android.media.ImageReader;
import android.os.IBinder;

import com.prileza.utils.common.WLog;

import java.nio.ByteBuffer;

final class ImageReaderListener implements ImageReader.OnImageAvailableListener {
	final ImageReaderCapture owner;
	/**
	 * Fixed for the listener's life; ImageReaderCapture makes a new listener when the binder
	 * changes.
	 */
	private IBinder binder;

	public ImageReaderListener(ImageReaderCapture owner, IBinder binder) {
		this.owner = owner;
		this.binder = binder;
	}
	public final IBinder getBinder() {
		return binder;
	}

	@Override
	public final void onImageAvailable(ImageReader reader) {	
		Image image = null;
		try {
			// Only the newest image is taken; older queued images are discarded by
			// acquireLatestImage.
			image = reader.acquireLatestImage();
			if (image == null) {
				WLog.w("CAPTURE_SCREEN: media image is null");
			}
		} catch (UnsupportedOperationException e) {
			WLog.w("CAPTURE_SCREEN: unsupported " + e.getMessage());
		} catch (IllegalStateException e) {
			WLog.w("CAPTURE_SCREEN: illegal state " + e.getMessage());
		} catch (Exception e) {
			WLog.w("CAPTURE_SCREEN: media exception: " + e.getMessage());
		}
		if (image != null) {
			new StringBuilder("MediaScreenshot: captured image screen plains count:").append(image.getPlanes().length)
					.append(", size: ").append(image.getWidth()).append("x").append(image.getHeight())
					.append(", format: ").append(image.getFormat());
			int width = image.getWidth();
			int height = image.getHeight();
			try {
				Image.Plane plane = image.getPlanes()[0];
				ByteBuffer buffer = plane.getBuffer();
				// Native code receives the buffer itself, so a non-direct buffer is sent down the
				// failure path.
				if (!buffer.isDirect()) {
					throw new IllegalArgumentException("non-direct buffer");
				}
				final int pixelFormat = image.getFormat();
				final int rowStride = plane.getRowStride();
				final int limit = buffer.limit();

				new StringBuilder("MediaScreenshot: row stride: ").append(rowStride).append(", pixel format: ")
						.append(pixelFormat).append(", width: ").append(image.getWidth());
				owner.nativeScreenshot.captureWithParams(binder, image, buffer, limit, width, height, pixelFormat, rowStride);
				
			} catch (Exception e) {
				WLog.w("CAPTURE_SCREEN: media planes failure: " + e.getMessage());

				// Closing returns the image to the reader, which holds at most three, so later
				// frames can still be acquired.
				image.close();
				owner.nativeScreenshot.captureMagentaFrame(width, height);
			}
		}
		else {
			// No image: the magenta frame takes the reader's configured size.
			owner.nativeScreenshot.captureMagentaFrame(reader.getWidth(), reader.getHeight());
		}
		owner.nativeScreenshot.signalResponse(binder);
	}
}
