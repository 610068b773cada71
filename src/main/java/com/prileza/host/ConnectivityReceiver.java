package com.prileza.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prileza.utils.common.WLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * On a network change, puts the device's current IP addresses (one a line, loopback left out)
 * into the service's ipAddresses and shows them in the main view.
 */
final class ConnectivityReceiver extends BroadcastReceiver {
    final HostService service;

    ConnectivityReceiver(HostService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        StringBuilder addresses = new StringBuilder();

        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

            // A null enumeration is treated as having no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) interfaces.nextElement();
                Enumeration addrs = iface.getInetAddresses();

                while (addrs.hasMoreElements()) {
                    InetAddress addr = (InetAddress) addrs.nextElement();

                    if (!addr.isLoopbackAddress()) {
                        // A newline goes only between addresses: two addresses give "a\nb", with
                        // no trailing newline.
                        if (addresses.length() > 0) {
                            addresses.append("\n");
                        }
                        // IPv6 addresses are included as well, in the form getHostAddress gives
                        // them.
                        addresses.append(addr.getHostAddress());
                    }
                }
            }
        }
        catch (SocketException e) {
            // On failure the addresses gathered so far, possibly none, are still published below.
            WLog.v("HostService: no network interfaces", e);
        }

        // An empty string means no address was found.
        service.ipAddresses = addresses.toString();
        service.refreshHostAddress();
    }
}
