// Stand-in for the callback interface of Sony's remote-control client library (bundled in
// android.os and renamed "l" by ProGuard in the original): connection status and screen/inject
// access changes.
package android.os;

public interface l {

    /**
     * Connection status; 0 means connected.
     */
    void a(int status);

    void a(boolean screenAllowed, boolean injectAllowed);
}
