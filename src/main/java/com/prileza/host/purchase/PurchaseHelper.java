package com.prileza.host.purchase;

public final class PurchaseHelper {
}
