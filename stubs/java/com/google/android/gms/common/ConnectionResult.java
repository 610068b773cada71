// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not available
// here): the status codes that the app and the GooglePlayServicesUtil stand-in use.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_DISABLED = 3;

    private ConnectionResult() {
    }
}
