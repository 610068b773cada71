// Stand-in for the native library "host": the engine's side of a Sony remote-control session
// (the natives of SonyRemoteControl). The engine takes the session for its screen driver and
// gives back a handle for it; when the screen access changes it renews its frame buffer.
package com.prileza.host.stubs;

import com.prileza.host.SonyRemoteControl;
import com.prileza.utils.common.WLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = SonyRemoteControl.class, isInAndroidSdk = false)
public class ShadowSonyRemoteControl
{
    private static long lastHandle;

    @Implementation
    protected long initNativeRemoteControl()
    {
        long handle = ++lastHandle;
        // the engine keeps its session handle in the class, where the vendor callback looks for it
        ReflectionHelpers.setStaticField(SonyRemoteControl.class, "nativeHandle", handle);
        WLog.v("host: sony session " + handle);
        return handle;
    }

    @Implementation
    protected void nativeOnNeedNewFramebuffer()
    {
        WLog.v("host: sony frame buffer renewed");
    }
}
