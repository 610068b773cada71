/*
 * A plain mutable holder for two flags and an int value, with no logic.
 */
package com.prileza.host;

public final class HostStatus {
    public boolean active;
    public boolean enabled;
    public int value;
}
