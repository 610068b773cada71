// Stand-in for Samsung Knox's android.app.enterprise.remotecontrol.RemoteInjection (not available
// here). Absent (NoClassDefFoundError) unless the device is a Samsung one. Knox injects only for an
// app holding android.permission.sec.MDM_REMOTE_CONTROL, which the Knox licence grants; the licence
// server stand-in never grants it, so every injection is refused with a SecurityException.
package android.app.enterprise.remotecontrol;

import android.app.enterprise.EnterpriseDeviceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class RemoteInjection {

    private RemoteInjection() {
    }

    public static RemoteInjection getInstance() {
        EnterpriseDeviceManager.requireSamsung("android.app.enterprise.remotecontrol.RemoteInjection");
        return new RemoteInjection();
    }

    private static void refuse() {
        throw new SecurityException("android.permission.sec.MDM_REMOTE_CONTROL not granted");
    }

    public boolean injectKeyEvent(KeyEvent event, boolean sync) {
        refuse();
        return false;
    }

    public boolean injectPointerEvent(MotionEvent event, boolean sync) {
        refuse();
        return false;
    }

    public boolean injectTrackballEvent(MotionEvent event, boolean sync) {
        refuse();
        return false;
    }
}
