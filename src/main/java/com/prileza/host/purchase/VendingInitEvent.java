package com.prileza.host.purchase;

/**
 * Billing capabilities found at setup. primary holds the subscriptions flag and secondary the
 * in-app flag.
 */
public class VendingInitEvent {

    public final boolean primary;
    public final boolean secondary;
    /** the item can be bought now (a purchase was asked for and in-app billing works) */
    public final boolean available;
    public final boolean alreadyPurchased;

    public VendingInitEvent(boolean issubscribtionsSupported, boolean isInappSupported,
            boolean available, boolean alreadyPurchased) {
        primary = issubscribtionsSupported;
        secondary = isInappSupported;
        this.available = available;
        this.alreadyPurchased = alreadyPurchased;
    }
}
