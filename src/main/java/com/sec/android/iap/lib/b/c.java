package com.sec.android.iap.lib.b;

/**
 * Single-callback interface taking one int argument.
 */
public abstract interface c {
  public abstract void a(int paramInt);
}
