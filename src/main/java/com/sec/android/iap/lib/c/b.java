package com.sec.android.iap.lib.c;

/**
 * Holds a result code, a message and an extra string; all start as 0 or empty, so reading before
 * any setter never yields null.
 */
public final class b {
    private int a = 0;
    private String b = "";
    private String c = "";

    public final int a(){
        return this.a;
    }

    /**
     * Sets code and message together so they always change as a pair; the extra string is left as
     * it was.
     */
    public final void a(int code, String message) {
        this.a = code;
        this.b = message;
    }

    public final void a(String extra){
        this.c = extra;
    }

    public final String b(){
        return b;
    }

    public final String c(){
        return c;
    }
}
