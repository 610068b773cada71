/*
 * Bound service whose binder is a HostNameProvider built around this service; static setters store
 * a host port and name at class level.
 */
package com.prileza.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HostManagementService extends Service {

    static int hostPort = 0;

    static String hostName;

    public static void setHostPort(int newPort)
    {
        hostPort = newPort;
    }

    public static void setHostName(String newName)
    {
        hostName = newName;
    }

    static native String nativeGetHostName();

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    private final HostManagementStub binder = new HostNameProvider(this);
}
