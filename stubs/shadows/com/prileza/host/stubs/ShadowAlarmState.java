// Stand-in for the native library "host" (libhost.so): the natives of passivity.AlarmState, whose
// myCloud server is unreachable here.
package com.prileza.host.stubs;

import com.prileza.utils.common.WLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.prileza.host.passivity.AlarmState", isInAndroidSdk = false)
public class ShadowAlarmState
{
    /** The poll reply: the server is not found. */
    @Implementation
    protected static String nativeMakePoll(String gcmRegId, String username, String domain,
                                           String password, String server, int alarmIntervalSeconds)
    {
        WLog.w("host: myCloud server " + server + " not reachable");
        return "{\"result\":" + ShadowHostConfig.SERVER_NOT_FOUND + "}";
    }

    @Implementation
    protected static int nativeMakeOffline(String username, String domain,
                                           String password, String server, int hostId)
    {
        WLog.w("host: myCloud server " + server + " not reachable");
        return ShadowHostConfig.SERVER_NOT_FOUND;
    }
}
