// Stand-in for the native library "host": the engine's side of the screenshot channel (the
// natives of NativeScreenshot). It takes each frame as the engine's screen driver would, gives an
// android.media.Image back once read, notes fill-in frames and capture errors, and wakes the
// waiting request on signalResponse; every step goes to the log.
package com.prileza.host.stubs;

import android.media.Image;
import android.os.IBinder;
import android.os.Parcel;

import com.prileza.host.NativeScreenshot;
import com.prileza.host.capture.CaptureErrorCode;
import com.prileza.utils.common.WLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = NativeScreenshot.class, isInAndroidSdk = false)
public class ShadowNativeScreenshot
{
    @Implementation
    protected void captureWithParams(IBinder binder, Object image, ByteBuffer pixels, int byteCount, int width,
            int height, int pixelFormat, int rowStride)
    {
        int bytes = Math.min(byteCount, pixels == null ? 0 : pixels.capacity());
        WLog.v("host: frame " + width + "x" + height + " format " + pixelFormat + " stride " + rowStride + " bytes " + bytes);
        if (image instanceof Image)
        {
            ((Image) image).close();
        }
    }

    @Implementation
    protected void captureMagentaFrame(int width, int height)
    {
        WLog.v("host: unreadable frame " + width + "x" + height);
    }

    @Implementation
    protected void captureFromSource(IBinder binder, int width, int height, CaptureErrorCode error)
    {
        WLog.v("host: capture error " + error + " " + width + "x" + height);
    }

    @Implementation
    protected void signalResponse(IBinder binder)
    {
        WLog.v("host: capture answered");
    }

    @Implementation
    protected void handleCaptureRequest(Parcel reply, IBinder binder)
    {
        WLog.v("host: surface flinger reply of " + reply.dataSize() + " bytes");
    }

    @Implementation
    protected void finishCapture(IBinder binder)
    {
        WLog.v("host: sony capture");
    }
}
