/*
 * Runs one screen capture on the host callback handler. It keeps the owner's ImageReader,
 * listener, MediaProjection and VirtualDisplay matched to the requested size and binder, then
 * pulls the newest frame and hands its first plane to the native screenshot. The task keeps no
 * state of its own and reads and writes the MediaProjectionCapture owner's fields directly, so it
 * runs where captureScreen posts it. When a piece cannot be set up or no frame is ready, it
 * answers through captureFrame, which resends the saved frame or sends a dark frame of the same
 * size.
 */
package com.prileza.host;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.IBinder;

import com.prileza.host.capture.CaptureErrorCode;
import com.prileza.utils.common.WLog;

import java.nio.ByteBuffer;

final class CaptureTask implements Runnable {
	
	final MediaProjectionCapture owner;
	final IBinder binder;
	/**
	 * Size after captureScreen has swapped x and y for 90 or 270 degree rotation; it sets the
	 * reader, display and fallback frame dimensions.
	 */
	final Point videoSize;

	CaptureTask(MediaProjectionCapture owner, IBinder binder, Point videoSize) {
		this.owner = owner;
		this.binder = binder;
		this.videoSize = videoSize;
	}

	@Override
	public final void run() {
		owner.assertHandlerThread();
		// A size change tears down the display and reader so both are rebuilt below at the new
		// size; 1080x1920 after 1920x1080 counts as a change, since Point.equals compares x with x
		// and y with y.
		boolean needsRecreate = owner.lastSize == null || !videoSize.equals(owner.lastSize);
		if(needsRecreate) {
			owner.releaseDisplay();
			owner.lastSize = videoSize;
			owner.needsReset = true;
		}

		if (owner.imageReader == null) {
			new StringBuilder("create new ImageReader size:").append(videoSize.x).append("x").append(videoSize.y)
					.append(", format: 1");
			// RGBA_8888 with up to three images held at once, so the display can keep producing
			// while one image is read.
			owner.imageReader = ImageReader.newInstance(videoSize.x, videoSize.y, PixelFormat.RGBA_8888, 3);
		}
		if (owner.imageReader == null) {
			owner.logError("Failed to create imageReader");
		}
		else {
			// A new listener is made only when the binder differs, so callbacks answer the current
			// requester without rebuilding on every run.
			if (owner.imageListener == null || owner.imageListener.getBinder() != binder) {
				owner.imageListener = new ImageListener(owner, binder);
				owner.imageReader.setOnImageAvailableListener(owner.imageListener, owner.getCallbackHandler());
			}
		}
		// Without a surface the virtual display has nothing to render into, so the request is
		// answered at once from the saved or dark frame.
		if (owner.imageReader == null || owner.imageReader.getSurface() == null) {
			owner.captureFrame(binder, videoSize.x, videoSize.y);
			return;
		}

		try {
			owner.assertHandlerThread();
			owner.assertHandlerThread();
			if (owner.mediaProjection == null) {
				// The projection is rebuilt from the result code and intent kept by the owner, so
				// a capture after resetCapture can start again without a new grant.
				owner.mediaProjection = owner.projectionManager.getMediaProjection(owner.resultCode, owner.resultData);
				if(owner.mediaProjection == null) {
					owner.logError("Failed to create virtual display");
				}
				else {
					owner.mediaProjection.registerCallback(owner.projectionCallback, owner.getCallbackHandler());
				}
			}
			if(owner.mediaProjection != null && owner.virtualDisplay == null) {
				// The display renders at 200 dpi and mirrors the screen into the reader's surface;
				// it is created once and reused while the size stays the same.
				owner.virtualDisplay = owner.mediaProjection.createVirtualDisplay(owner.displayName,
						videoSize.x, videoSize.y, 200, 
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, 
						owner.imageReader.getSurface(), owner.displayCallback, owner.getCallbackHandler());
				owner.lastSize = videoSize;
			}
		} catch (SecurityException err) {
			owner.logError("Access to media capture revoked.");
			owner.screenshot.captureFromSource(binder, videoSize.x, videoSize.y, CaptureErrorCode.MEDIA_PROJECTION_ACCESS_DENIED);
			return;
		}
		if (owner.virtualDisplay == null) {
			owner.logError("Failed to create virtual display");

			owner.captureFrame(binder, videoSize.x, videoSize.y);
		}
		else {
			Image media_image = null;
			try {
				// acquireLatestImage discards older queued images and returns null when nothing
				// new has arrived, which leads to the fallback branch below.
				media_image = owner.imageReader.acquireLatestImage();
			} catch (UnsupportedOperationException e) {
				WLog.w("CAPTURE_SCREEN: unsupported " + e.getMessage());
			} catch (IllegalStateException e) {
				WLog.w("CAPTURE_SCREEN: illegal state " + e.getMessage());
			} catch (Exception e) {
				WLog.w("CAPTURE_SCREEN: media exception: " + e.getMessage());
			}

			// Stamped whether or not an image was obtained.
			owner.lastCaptureTime = System.nanoTime();

			if (media_image != null) {
				// A real frame clears the reset flag set by a size change.
				owner.needsReset = false;
				new StringBuilder("MediaScreenshot: captured image screen plains count:")
						.append(media_image.getPlanes().length).append(", size: ").append(media_image.getWidth())
						.append("x").append(media_image.getHeight()).append(", format: ")
						.append(media_image.getFormat());

				int width = media_image.getWidth();
				int height = media_image.getHeight();
				try {
					Image.Plane plane = media_image.getPlanes()[0];
					ByteBuffer buffer = plane.getBuffer();
					// A heap buffer is turned into an exception so it goes through the failure
					// path below.
					if (!buffer.isDirect()) {
						throw new IllegalArgumentException("non-direct buffer");
					}
					final int pixelFormat = media_image.getFormat();
					final int rowStride = plane.getRowStride();
					final int limit = buffer.limit();
					new StringBuilder("row stride: ").append(rowStride).append(", pixel format: ").append(pixelFormat)
							.append(", width: ").append(media_image.getWidth());

					// The frame is saved before it is passed on, so captureFrame can resend it
					// later when the reader has nothing new.
					owner.frameSaver.store(buffer, limit, width, height, pixelFormat, rowStride);

					owner.screenshot.captureWithParams(binder, media_image, buffer, limit, width, height, pixelFormat, rowStride);
				} catch (Exception e) {
					WLog.w("CAPTURE_SCREEN: media planes failure: " + e.getMessage());

					// On failure the image is closed and the request is answered from captureFrame
					// at lastSize.
					media_image.close();
					owner.captureFrame(binder, owner.lastSize.x, owner.lastSize.y);
				}
				
				// Reached after a good frame and after the failure path alike.
				owner.screenshot.signalResponse(binder);
			}
			else {
				// No new image: the saved frame is resent if it matches lastSize, otherwise a dark
				// frame of that size is sent.
				owner.captureFrame(binder, owner.lastSize.x, owner.lastSize.y);
			}
		}
	}
}
