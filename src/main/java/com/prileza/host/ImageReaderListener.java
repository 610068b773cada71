package com.prileza.host;

import android.media.Image;
import android.media.ImageReader;
import android.os.IBinder;

import com.prileza.utils.common.WLog;

import java.nio.ByteBuffer;

/**
 * Forwards each available frame to native code and then always signals the binder, sending a
 * magenta frame in place of any frame it could not read.
 */
final class ImageReaderListener implements ImageReader.OnImageAvailableListener {
	final ImageReaderCapture owner;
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
		Image media_image = null;
		try {
			// Takes the newest frame and drops older queued ones.
			media_image = reader.acquireLatestImage();
			if (media_image == null) {
				WLog.w("CAPTURE_SCREEN: media image is null");
			}
		} catch (UnsupportedOperationException e) {
			WLog.w("CAPTURE_SCREEN: unsupported " + e.getMessage());
		} catch (IllegalStateException e) {
			WLog.w("CAPTURE_SCREEN: illegal state " + e.getMessage());
		} catch (Exception e) {
			WLog.w("CAPTURE_SCREEN: media exception: " + e.getMessage());
		}
		if (media_image != null) {
			new StringBuilder("MediaScreenshot: captured image screen plains count:").append(media_image.getPlanes().length)
					.append(", size: ").append(media_image.getWidth()).append("x").append(media_image.getHeight())
					.append(", format: ").append(media_image.getFormat());
			int width = media_image.getWidth();
			int height = media_image.getHeight();
			try {
				Image.Plane plane = media_image.getPlanes()[0];
				ByteBuffer buffer = plane.getBuffer();
				// Native code reads the pixels by address, so a heap buffer is refused.
				if (!buffer.isDirect()) {
					throw new IllegalArgumentException("non-direct buffer");
				}
				final int pixelFormat = media_image.getFormat();
				final int rowStride = plane.getRowStride();
				final int limit = buffer.limit();

				new StringBuilder("MediaScreenshot: row stride: ").append(rowStride).append(", pixel format: ")
						.append(pixelFormat).append(", width: ").append(media_image.getWidth());
				owner.nativeScreenshot.captureWithParams(binder, media_image, buffer, limit, width, height, pixelFormat, rowStride);
				
			} catch (Exception e) {
				WLog.w("CAPTURE_SCREEN: media planes failure: " + e.getMessage());

				// The image is closed here only on failure; on success it is handed to native code
				// with the buffer.
				media_image.close();
				owner.nativeScreenshot.captureMagentaFrame(width, height);
			}
		}
		else {
			owner.nativeScreenshot.captureMagentaFrame(reader.getWidth(), reader.getHeight());
		}
		// Runs on every path so the requester is never left waiting.
		owner.nativeScreenshot.signalResponse(binder);
	}
}
