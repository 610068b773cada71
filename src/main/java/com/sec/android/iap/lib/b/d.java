package com.sec.android.iap.lib.b;

/**
 * Single no-argument callback interface.
 */
public abstract interface d {
    public abstract void e();
}
