/*
 * Reads a server ticket, address, protocol and two ports from a Bundle so that every field ends up
 * with a value even when its key is missing or malformed. The string fields fall back to an empty
 * string, and the ports fall back to 80 and 1970.
 */
package com.prileza.host.passivity;

import android.os.Bundle;

import com.prileza.utils.common.WLog;

public final class MyCloudTicket
{
    public String ticket;
    public String address;
    public String protocol;
    public int httpPort;
    public int tcpPort;

    /**
     * Leaves the strings null and both ports at 0; only the Bundle constructor applies the
     * defaults.
     */
    public MyCloudTicket()
    {
    }

    public MyCloudTicket(Bundle bundle)
    {
        ticket = readString(bundle, "server_ticket");
        address = readString(bundle, "server_address");
        protocol = readString(bundle, "server_protocol");
        httpPort = readInt(bundle, "server_http_port", 80);
        tcpPort = readInt(bundle, "server_tcp_port", 1970);
    }

    // The value may be stored either as an int or as a decimal string
    private static int readInt(Bundle bundle, String name, int defaultValue) {
        if (bundle.containsKey(name))
        {
            try
            {
                Object obj = bundle.get(name);
                if (obj instanceof String)
                {
                    // If parsing fails, for example on "abc", the assignment never happens, so
                    // defaultValue is returned unchanged; for the HTTP port that is 80.
                    defaultValue = Integer.parseInt((String)obj);
                }
                else
                {
                    defaultValue = bundle.getInt(name, defaultValue);
                }
            }
            catch (Exception e)
            {
                WLog.v("MyCloudTicket: parse [" + name + "] error: " + e.getMessage());
            }
        }
        return defaultValue;
    }

    private static String readString(Bundle bundle, String name)
    {
        String value = bundle.getString(name);
        if (value == null)
        {
            return "";
        }
        else
        {
            return value;
        }
    }
}
