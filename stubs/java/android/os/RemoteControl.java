// Stand-in for Sony's remote-control client library (android.os.RemoteControl, bundled in the
// original and shrunk by ProGuard), which talks to the remote-control service of Sony devices.
// Absent (NoClassDefFoundError) unless Build.MANUFACTURER is Sony. On a Sony device a connection
// reports status 0 and screen and inject access through its callback; injected events go nowhere
// visible here.
package android.os;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class RemoteControl {

    private final l callback;
    private boolean released;

    private RemoteControl(l callback) {
        this.callback = callback;
    }

    private static void requireSony() {
        if (!"sony".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new NoClassDefFoundError("android.os.RemoteControl");
        }
    }

    /**
     * Whether the device has the remote-control service.
     */
    public static boolean a(Context context) {
        requireSony();
        return true;
    }

    /**
     * Connects to the service; the status and the access rights arrive on the main looper.
     */
    public static RemoteControl a(Context context, l callback) {
        requireSony();
        final RemoteControl control = new RemoteControl(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!control.released) {
                    control.callback.a(0);
                    control.callback.a(true, true);
                }
            }
        });
        return control;
    }

    /**
     * Releases the connection; no callback arrives afterwards.
     */
    public void a() {
        released = true;
    }

    public void a(KeyEvent event) {
        if (released) {
            throw new IllegalStateException("released");
        }
    }

    public void a(MotionEvent event) {
        if (released) {
            throw new IllegalStateException("released");
        }
    }
}
