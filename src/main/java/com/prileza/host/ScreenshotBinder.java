/*
 * Exposes a NativeScreenshot as a binder under a fixed interface name and turns transaction codes
 * into calls on it. Codes 15 and 18 handle the parcel and then signal a response with this binder.
 * Code 19 handles completion without sending a signal. Every other code goes to Binder's default
 * handling.
 */
package com.prileza.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

final class ScreenshotBinder extends Binder implements IInterface {
    final NativeScreenshot screenshot;

    public ScreenshotBinder(NativeScreenshot screenshot) {
        this.screenshot = screenshot;
        // attachInterface lets queryLocalInterface return this object to callers in the same
        // process.
        attachInterface(this, "com.prileza.host.IScreenshotBinder");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    protected final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result;

        switch (code) {
            case 15:
                screenshot.handleCaptureRequest(data, this);
                screenshot.signalResponse(this);
                result = true;
                break;
            case 18:
                screenshot.handleResponse(data);
                screenshot.signalResponse(this);
                result = true;
                break;
            case 19:
                screenshot.handleCaptureDone(data, this);
                result = true;
                break;
            default:
                result = super.onTransact(code, data, reply, flags);
        }

        return result;
    }
}
