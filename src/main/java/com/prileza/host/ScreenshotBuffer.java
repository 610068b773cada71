/*
 * Keeps a copy of the last captured frame and its geometry so that sendTo can pass it on again;
 * matches tells whether the stored frame has the given size.
 */
package com.prileza.host;

import android.os.IBinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class ScreenshotBuffer {
    private int left;
    private int top;
    private int rotation;
    private ByteBuffer pixels = null;
    private int width = 0;
    private int height = 0;

    public final void clear() {
        pixels = null;
    }

    public final void sendTo(NativeScreenshot screenshot, IBinder binder) {
        // The stored copy is sent even after clear has set pixels to null.
        screenshot.captureWithParams(binder, null, pixels, left, width, height, top, rotation);
        screenshot.signalResponse(binder);
    }

    public final void store(ByteBuffer buffer, int left, int width, int height, int top,
                            int rotation) {
        // The direct buffer is reused while the capacities match and reallocated when they differ.
        if (pixels == null || pixels.capacity() != buffer.capacity())
            pixels = ByteBuffer.allocateDirect(buffer.capacity());

        ((Buffer) buffer).rewind();
        ((Buffer) pixels).rewind();
        // Both buffers are rewound first so the whole source is copied from position 0. flip then
        // makes pixels readable from 0 up to the copied length, and the source is rewound again so
        // its caller finds it at position 0.
        pixels.put(buffer);
        ((Buffer) pixels).flip();
        ((Buffer) buffer).rewind();

        this.left = left;
        this.width = width;
        this.height = height;
        this.top = top;
        this.rotation = rotation;
    }

    public final boolean matches(int width, int height) {
        return pixels != null && this.width == width && this.height == height;
    }
}
