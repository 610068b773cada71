package com.prileza.host;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.Parcel;

import com.prileza.host.capture.CaptureErrorCode;
import com.prileza.utils.common.WLog;

import java.nio.ByteBuffer;

/**
 * The engine's screenshot channel: captured frames, fill-in frames and capture errors are handed
 * to the engine (native), and signalResponse wakes the engine's request waiting on the binder.
 * Bridge replies arrive on captureBinder (ScreenshotBinder) and ResponseHandler.
 */
public final class NativeScreenshot {

	final IBinder captureBinder = new ScreenshotBinder(this);

	/**
	 * Frame hand-over; image is the android.media.Image that holds the pixels (or null), released
	 * by the engine when it is done with them.
	 */
	native void captureWithParams(IBinder binder, Object image, ByteBuffer pixels, int byteCount, int width, int height, int pixelFormat, int rowStride);

	/**
	 * A magenta frame marks a frame that could not be read; it does not signal.
	 */
	native void captureMagentaFrame(int width, int height);

	native void captureFromSource(IBinder binder, int width, int height, CaptureErrorCode error);

	native void signalResponse(IBinder binder);

	/**
	 * The SurfaceFlinger reply (transaction 15): a graphic buffer only the engine can map.
	 */
	native void handleCaptureRequest(Parcel reply, IBinder binder);

	/**
	 * The Sony session may read the screen: the engine grabs it through the session's handle.
	 */
	native void finishCapture(IBinder binder);

	/**
	 * A bitmap from the bridge (transaction 18), handed over as RGBA pixels.
	 */
	void handleResponse(Parcel data) {
		// The parcel carries a whole Bitmap; this reads it back with its size and row layout.
		Bitmap bitmap = Bitmap.CREATOR.createFromParcel(data);
		// A direct buffer lets the engine reach the pixels. Its capacity must be at least
		// getByteCount for copyPixelsToBuffer.
		ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(pixels);
		// There is no Image to release, so null is passed. The row stride is getRowBytes, which
		// may be wider than width * 4.
		captureWithParams(captureBinder, null, pixels, bitmap.getByteCount(), bitmap.getWidth(), bitmap.getHeight(), PixelFormat.RGBA_8888, bitmap.getRowBytes());
		// The pixels were copied into the buffer, so the bitmap is not needed after the hand-over.
		bitmap.recycle();
	}

	/**
	 * The end of a surface capture (transaction 19): on success the frame comes through the
	 * capture surface, whose listener signals; on failure no frame comes, so the request is
	 * signalled here.
	 */
	void handleCaptureDone(Parcel data, IBinder binder) {
		// 0 means the surface capture failed. Any other value means the frame comes through the
		// surface listener.
		if (data.readInt() == 0) {
			reportError("bridge surface capture failed");
			signalResponse(binder);
		}
	}

	/**
	 * A dark frame stands in when nothing was captured: replied and signalled.
	 */
	void captureDarkFrame(IBinder binder, int width, int height) {
		// allocateDirect zero-fills the buffer, so only the alpha bytes need setting. Width 2 and
		// height 1 give 8 bytes, and bytes 3 and 7 become 0xFF: opaque black.
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
		for (int i = 3; i < width * height * 4; i += 4) {
			pixels.put(i, (byte) 0xFF);
		}
		// The pixels are packed with no padding, so the row stride is exactly width * 4.
		captureWithParams(binder, null, pixels, width * height * 4, width, height, PixelFormat.RGBA_8888, width * 4);
		signalResponse(binder);
	}

	void reportError(String error) {
		WLog.w("MediaScreenshot: " + error);
	}
}
