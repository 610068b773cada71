package com.prileza.host.purchase;

public class VendingInitEvent {

    public final boolean primary;
    public final boolean secondary;

    private VendingInitEvent(boolean issubscribtionsSupported, boolean isInappSupported) {
        primary = issubscribtionsSupported;
        secondary = isInappSupported;
    }
}
