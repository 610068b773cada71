/*
 * Runs one capture of the given size from captureBinder on whatever thread executes the task,
 * passing the listener on to NativeScreenshot.captureFromSource.
 */
package com.prileza.host;

import com.prileza.host.capture.CaptureErrorCode;

final class ScreenshotTask implements Runnable {
    final NativeScreenshot screenshot;
    final int width;
    final int height;
    final CaptureErrorCode listener;

    ScreenshotTask(NativeScreenshot screenshot, int width, int height, CaptureErrorCode listener) {
        this.screenshot = screenshot;
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // captureBinder is read when run executes, not when the task is created.
        screenshot.captureFromSource(screenshot.captureBinder, width, height, listener);
    }
}
