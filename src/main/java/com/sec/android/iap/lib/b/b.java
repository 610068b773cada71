package com.sec.android.iap.lib.b;

/**
 * Marker interface with no members; it carries no behaviour of its own.
 */
public abstract interface b {};
