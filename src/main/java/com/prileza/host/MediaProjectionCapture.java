/*
 * Owns the screen mirroring pipeline built on MediaProjection: the projection, a VirtualDisplay
 * drawing into an ImageReader, and the last frame saved for reuse. captureScreen swaps width and
 * height for sideways rotation and posts a CaptureTask to the host handler, where the task builds
 * missing pieces and reads a frame. The task and the projection, display and image callbacks all
 * use these package fields, and the callbacks are registered on that same handler. releaseDisplay
 * drops the display and reader, resetCapture also drops the saved frame and projection, and
 * destroy drops the system services, which reconfigure restores with a new grant.
 */
package com.prileza.host;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

public final class MediaProjectionCapture {
	MediaProjection.Callback projectionCallback = new ProjectionStopCallback(this); // hold a reference for unregistering the callback later
	/**
	 * Created lazily by CaptureTask from resultCode and resultData; null again after
	 * stopProjection.
	 */
	MediaProjection mediaProjection;
	Intent resultData;
	int resultCode;
	VirtualDisplay.Callback displayCallback = new DisplayCallback(this);
	VirtualDisplay virtualDisplay;
	String displayName;
	/**
	 * System.nanoTime of the last frame attempt, set by CaptureTask whether or not a frame was
	 * read.
	 */
	long lastCaptureTime;

	ImageListener imageListener;
	ImageReader imageReader;
	MediaProjectionManager projectionManager;
	private WindowManager windowManager;
	Point lastSize;
	/**
	 * Set when a size change forces a rebuild; cleared by the next frame read or by
	 * releaseDisplay.
	 */
	boolean needsReset;
	NativeScreenshot screenshot;

	ScreenshotBuffer frameSaver;
	/**
	 * Limits logError to one warning until resetCapture clears it.
	 */
	private boolean errorLogged;

	public MediaProjectionCapture(Context context, int resultCode, Intent resultData, NativeScreenshot screenshot) {
		assertHandlerThread();
		projectionManager = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		this.resultCode = resultCode;
		this.resultData = resultData;
		this.screenshot = screenshot;
		needsReset = false;
		displayName = context.getString(R.string.brand_company_name) + "VirtualDisplay";
		lastCaptureTime = 0;
		frameSaver = new ScreenshotBuffer();
		errorLogged = false;
	}

	/**
	 * The saved frame is reused only if its size equals the request; otherwise a dark frame of the
	 * requested size is sent.
	 */
	void captureFrame(IBinder binder, int width, int height) {
		assertHandlerThread();
		if (frameSaver.matches(width, height))
			frameSaver.sendTo(screenshot, binder);
		else
			screenshot.captureDarkFrame(binder, width, height);
	}

	final void logError(String err) {
		if(!errorLogged) {
			WLog.w("MediaProjection: " + err);
			errorLogged = true;
		}
	}

	private void stopProjection() {
		if (mediaProjection != null) {
			// Unregistering before stop keeps ProjectionStopCallback from firing for a stop made
			// here.
			mediaProjection.unregisterCallback(projectionCallback);
			mediaProjection.stop();
			mediaProjection = null;
		}
	}

	final void releaseDisplay() {
		assertHandlerThread();
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (imageReader != null) {
			// The listener is detached before close so no callback arrives for a closed reader.
			imageReader.setOnImageAvailableListener(null, getCallbackHandler());
			imageReader.close();
			imageReader = null;
		}
		needsReset = false;
		// A null lastSize makes the next CaptureTask treat any size as new and rebuild.
		lastSize = null;
	}

	static Handler getCallbackHandler() {
		return AppHost.getInstance().hostService.handler;
	}

	static void assertHandlerThread() {
		// looks up the callback thread and the current thread; no check is made
		getCallbackHandler().getLooper().getThread();
		Thread.currentThread();
	}

	/**
	 * After this, captureScreen cannot run until reconfigure, because windowManager is null.
	 */
	public final void destroy() {
		assertHandlerThread();
		releaseDisplay();
		stopProjection();
		projectionManager = null;
		windowManager = null;
		needsReset = false;
	}

	/**
	 * Tears everything down, then takes the new grant; the projection is recreated from it on the
	 * next capture.
	 */
	public final void reconfigure(Context context, int resultCode, Intent resultData) {
		destroy();
		projectionManager = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		this.resultCode = resultCode;
		this.resultData = resultData;
		needsReset = false;
	}

	/**
	 * Captures the screen on the callback handler.
	 * @param videoSize capture size; when null, the real screen size is used.
	 */

	@SuppressWarnings("boxing")
	public final void captureScreen(IBinder binder, Point videoSize) {
		// videoSize is null: get default screen size and use it
		if (videoSize == null) {
			videoSize = new Point();
			ZoomCalculator.getRealScreenSize(videoSize);
		}

		// based on video size use both orientations
		Point videoSizeCopy = new Point(videoSize);
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();
		
		// for ROTATION_90/270 we must use  normal orientation
		if(rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
			// For example 1080x1920 requested while rotated 90 degrees becomes 1920x1080 before it
			// is posted.
			int tmp = videoSizeCopy.x;
			videoSizeCopy.x = videoSizeCopy.y;
			videoSizeCopy.y = tmp;
		}

		// Only the copy is posted, so the caller's Point can change without affecting the queued
		// task.
		getCallbackHandler().post(new CaptureTask(this, binder, videoSizeCopy));
	}

	/**
	 * Frames are pulled by CaptureTask when a capture is asked for; a new frame needs no action.
	 */
	final void onImageAvailable() {
	}

	public final Display getDisplay() {
		return virtualDisplay == null ? null : virtualDisplay.getDisplay();
	}

	/**
	 * Unlike destroy, keeps the system services and the grant, so the next captureScreen rebuilds
	 * the projection from the stored result.
	 */
	public final void resetCapture() {
		assertHandlerThread();
		releaseDisplay();
		frameSaver.clear();
		errorLogged = false;
		stopProjection();
	}
}
