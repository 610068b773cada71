/*
 * Connects the host to a bridge service that injects input and supplies the screen framebuffer,
 * trying several back ends in turn and reporting the outcome through a ScreenDriverCallback.
 * connect may first start an injection message loop. It then binds to a bridge signed with the
 * platform key, or else to the local bridge service when both permissions are granted, or else to
 * the root bridge. When a binder arrives, onBridgeConnected asks the bridge for logs and features,
 * and ConnectionHandler answers the replies by calling requestFramebuffer and notifyResult. send
 * routes each message to whichever back end is active, and disconnect tears them all down.
 */
package com.prileza.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.prileza.rcbridge.MessageLoop;
import com.prileza.host.input.SamsungInjectionDriver;
import com.prileza.rootbridge.LocalRcBridgeService;
import com.prileza.rootbridge.RootBridgeLauncher;
import com.prileza.utils.PlatformKeyChecker;
import com.prileza.utils.common.WLog;

import java.io.FileDescriptor;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RcBridgeConnection {
    private ServiceConnection connection;
    SonyRemoteControl sonyRemote;
    /**
     * 0 means not bound, 1 means the external RcBridge, 2 means the root bridge, and 3 means the
     * local bridge service.
     */
    int bindMode;
    Context context;
    /**
     * Non-zero once AppHost.initSamsungRemoteControl succeeds in connect. While it is non-zero,
     * notifyResult always reports mode 2.
     */
    long samsungHandle;
    /**
     * Feature bit mask written by ConnectionHandler. It stays 0 when the bridge answers the
     * feature request with an error.
     */
    int features;
    private final Pattern fdPattern;
    /**
     * Every request to the bridge carries this messenger as replyTo, so the replies reach
     * ConnectionHandler.
     */
    final Messenger replyMessenger;
    private MessageLoop samsungConnection;
    /**
     * The pending callback. notifyResult calls it once and then clears it, so any later results
     * are dropped.
     */
    private ScreenDriverCallback callback;
    /**
     * Set only while a bridge binder is attached. While set, connect returns early and send
     * prefers it over every other route.
     */
    Messenger messenger;

    /**
     * Returns the first run of digits inside square brackets in the descriptor's text, for example
     * 57 from text containing "[57]". When nothing matches, it returns
     * AppHost.getUnixFileDescriptor instead.
     */
    int detectFd(FileDescriptor descriptor) {
        try {
            String fdString = descriptor.toString();
            Matcher matcher = this.fdPattern.matcher(fdString);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        } catch (NumberFormatException e) {
            // Digits too large for an int end up here and also fall through to AppHost.
            e.printStackTrace();
        }

        return AppHost.getUnixFileDescriptor(descriptor);
    }

    RcBridgeConnection() {
        this.bindMode = 0;
        this.fdPattern = Pattern.compile("\\[(\\d+)\\]");
        this.messenger = null;
        this.replyMessenger = new Messenger(new ConnectionHandler(this));
        this.samsungConnection = null;
        this.connection = new RcBridgeServiceConnection(this);
    }

    /**
     * Only codes 11, 12 and 13 are changed. With inject true, the message is replaced by the
     * Message held in obj, if there is one. With inject false, obj is cleared, because
     * Messenger.send cannot send a non-Parcelable obj to another process. All other messages pass
     * through unchanged.
     */
    private static Message prepareMessage(Message message, boolean inject) {
        switch (message.what) {
            case 11:
            case 12:
            case 13:
                if (inject) {
                    if (message.obj != null)
                        message = (Message) message.obj;
                } else {
                    message.obj = null;
                }
                break;
            default:
                return message;
        }

        return message;
    }

    /**
     * Reports at most one result for each stored callback. A non-zero samsungHandle overrides
     * messengerMode, so notifyResult(0, -1) after every bind has failed still reports mode 2.
     */
    void notifyResult(int messengerMode, int detectedFd) {
        if (this.callback != null) {
            int mode;

            if (this.samsungHandle != 0L) {
                mode = 2;
            } else {
                mode = messengerMode;
            }

            this.callback.onResult(mode, detectedFd, this.samsungHandle);
            this.callback = null;
        }
    }

    // Enables log forwarding from the bridge, then asks for its supported features.
    void onBridgeConnected(IBinder binder) {
        this.messenger = new Messenger(binder);
        try {
            Message message = Message.obtain(null, 17);
            message.arg1 = 4;
            message.arg2 = 1;
            message.replyTo = this.replyMessenger;
            this.messenger.send(message);
        } catch (RemoteException e) {
            WLog.v("RcBridgeConnection: log setup failed", e);
        }
        // Each send is guarded on its own, so the feature request is still sent when the log
        // request fails.
        try {
            Message message = Message.obtain(null, 20);
            message.arg1 = 0;
            message.arg2 = 0;
            message.replyTo = this.replyMessenger;
            this.messenger.send(message);
        } catch (RemoteException e) {
            WLog.v("RcBridgeConnection: get features request failed", e);
        }
    }

    private boolean bindRcBridge(Context context, Intent intent, int newBindMode) {
        this.bindMode = newBindMode;
        boolean bound = context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);

        // On failure, bindMode goes back to 0 and the connection is unbound. An exception from
        // unbindService, thrown when nothing was registered, is ignored.
        if (!bound) {
            this.bindMode = 0;
            try {
                context.unbindService(this.connection);
            } catch (Exception e) {
            }
        }

        return bound;
    }

    boolean connectSonyRemote() {
        // A remote is created only when the setting does not disable it and the device reports
        // one. newInstance may still return null, which makes the result false.
        if (!Settings.hasNoSonyRc() && SonyRemoteControl.hasRemoteControl(this.context)) {
            this.sonyRemote = SonyRemoteControl.newInstance(this.context, new SonyInjectionCallback(this));
            if (this.sonyRemote != null) {
                return true;
            }
        }
        return false;
    }

    public final Messenger getMessenger() {
        return this.messenger;
    }

    public final void disconnect(Context context) {
        this.callback = null;

        if (this.samsungConnection != null) {
            this.samsungConnection.stop();
            this.samsungConnection = null;
        }
        if (this.sonyRemote != null) {
            this.sonyRemote.close();
            this.sonyRemote = null;
        }

        // Unbinding the root bridge returns early on success. If it throws, the error is logged
        // and the reset below still clears bindMode and messenger.
        if ((this.bindMode == 2) && (this.messenger != null)) {
            try {
                RootBridgeLauncher.unbind();
                this.bindMode = 0;
                this.messenger = null;
                return;
            } catch (RemoteException re) {
                WLog.w("RcBridgeConnection: unbind failed", re);
            }
        } else if (((this.bindMode == 1) || (this.bindMode == 3))
                && (this.messenger != null)) {
            // Modes 1 and 3 were bound with bindService, so they are released with unbindService.
            context.unbindService(this.connection);
        }

        this.bindMode = 0;
        this.messenger = null;
    }

    public final void connect(Context context, ScreenDriverCallback callback) {
        // Cleared first, even when the early return below is taken.
        this.samsungHandle = 0L;
        // With a bridge already attached, the new callback is never stored, so it is never called.
        if (this.messenger != null) {
            WLog.v("RcBridgeConnection: RcBridge already connected");
            return;
        }
        WLog.v("RcBridgeConnection: Trying to bind to RcBridge");
        this.context = context;
        this.callback = callback;
        this.bindMode = 0;

        // The injection loop starts only when a driver can be created, but the handle is kept
        // whenever initialization returned a non-zero value.
        if (!Settings.hasNoEsdkRc() && SamsungInjectionDriver.hasInjectionPermission(context)) {
            long samsungHandle = AppHost.initSamsungRemoteControl();
            if (samsungHandle != 0L) {
                SamsungInjectionDriver driver = SamsungInjectionDriver.create();
                if (driver != null) {
                    this.samsungConnection = new MessageLoop(driver);
                    this.samsungConnection.start();
                }
                this.samsungHandle = samsungHandle;
            }
        }

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("com.prileza.intent.action.CONNECT_RC_BRIDGE");
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        ComponentName component = null;

        if (services.isEmpty()) {
            WLog.v("RcBridgeConnection: no installed RcBridge found");
        } else {
            if (services.size() > 1) {
                WLog.w("RcBridgeConnection: found " + services.size()
                        + " RcBridge. There should be only one installed");
            }

            // The first resolved service whose package is signed with the platform key is chosen;
            // the others are only logged.
            for (ResolveInfo resolveInfo : services) {
                if ((resolveInfo.serviceInfo != null)
                        && (resolveInfo.serviceInfo.applicationInfo != null)) {
                    String packageName = resolveInfo.serviceInfo.applicationInfo.packageName;
                    if (PlatformKeyChecker.isSignedByPlatform(context, packageName)) {
                        // The class name is fixed, so the chosen package must provide a service of
                        // exactly that name.
                        component = new ComponentName(packageName, "com.prileza.rcbridge.BridgeService");
                        intent.setComponent(component);
                        break;
                    }

                    WLog.v("RcBridgeConnection: RcBridge without platform signature " + packageName);
                }
            }

        }

        boolean bound = false;
        if (component != null) {
            bound = bindRcBridge(context, intent, 1);
        }

        // Falls back to the in-app service when the external bridge is missing, unsigned or fails
        // to bind.
        if (!bound) {
            boolean canExport = false;
            if (!Settings.hasNoLocalGl()) {
                String packageName = context.getPackageName();
                // The local service is usable only when both permissions are granted.
                canExport = (pm.checkPermission("android.permission.INJECT_EVENTS",
                        packageName) == PackageManager.PERMISSION_GRANTED)
                        && (pm.checkPermission("android.permission.READ_FRAME_BUFFER",
                        packageName) == PackageManager.PERMISSION_GRANTED);
            }

            if (canExport) {
                intent = new Intent(context, LocalRcBridgeService.class);
                bound = bindRcBridge(context, intent, 3);
            }

            if (!bound) {
                // The root bridge is tried only when there is no handle. With a handle, the handle
                // alone serves as the back end, and mode 2 is reported at once.
                if (this.samsungHandle == 0L) {
                    this.bindMode = 2;
                    RootBridgeLauncher.bind(context, this.connection);
                } else {
                    notifyResult(0, -1);
                }
            }
        }
    }

    /**
     * Exactly one route is used, in this order: bridge messenger, injection loop, then the remote.
     * With none of them active, the message is dropped without notice.
     */
    public final void send(Message message) throws RemoteException {
        if (this.messenger != null) {
            this.messenger.send(prepareMessage(message, false));
        } else if (this.samsungConnection != null) {
            this.samsungConnection.post(prepareMessage(message, true));
        } else if (this.sonyRemote != null) {
            message = prepareMessage(message, false);
            this.sonyRemote.sendInjectEvent(message);
        }
    }

    public final boolean supportsInjectEvents() {
        // False while features is 0, which it stays until a features reply sets it.
        return (this.features & 0x1) != 0;
    }

    public final boolean supportsFrameGrab() {
        return (this.features & 0x2) != 0;
    }

    /**
     * Precondition: call this only while a bridge messenger is attached. The result is true once
     * the message is sent, not once the bridge acts on it.
     */
    public final boolean reboot() {
        try {
            Message message = Message.obtain(null, 21);
            message.replyTo = this.replyMessenger;
            this.messenger.send(message);
            return true;
        } catch (RemoteException e) {
            WLog.v("RcBridgeConnection: send reboot failed", e);
        }
        return false;
    }

    public final boolean shutdown() {
        try {
            Message message = Message.obtain(null, 22);
            message.replyTo = this.replyMessenger;
            this.messenger.send(message);
            return true;
        } catch (RemoteException e) {
            WLog.v("RcBridgeConnection: send shutdown failed", e);
        }
        return false;
    }

    /**
     * Static wrappers over instance members, for callers that hold a connection reference.
     */
    static void notifyResult(RcBridgeConnection connection, int mode) {
        connection.notifyResult(mode, -1);
    }

    static void attachBinder(RcBridgeConnection connection, IBinder binder) {
        connection.onBridgeConnected(binder);
    }

    /**
     * Clears only the messenger; bindMode is left unchanged and is reset separately by
     * resetBindMode.
     */
    static void clearBinder(RcBridgeConnection connection) {
        connection.messenger = null;
    }

    static boolean connectSonyRemote(RcBridgeConnection connection) {
        return connection.connectSonyRemote();
    }

    static void resetBindMode(RcBridgeConnection connection) {
        connection.bindMode = 0;
    }

    final SonyRemoteControl getSonyRemote() {
        return this.sonyRemote;
    }

    final void requestFramebuffer() {
        // From API 20 (KITKAT_WATCH) on, no framebuffer is requested, and mode 1 is reported with
        // no descriptor. Older versions ask the bridge instead, and ConnectionHandler turns its
        // framebuffer reply into a descriptor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            notifyResult(1, -1);
        } else {
            try {
                Message message = Message.obtain(null, 2);
                message.arg1 = 0;
                message.replyTo = this.replyMessenger;
                this.messenger.send(message);
            } catch (RemoteException e) {
                WLog.v("RcBridgeConnection: get framebuffer request failed", e);
                // A failed request still reports a result, as mode 0, so the callback is not left
                // waiting.
                notifyResult(0, -1);
            }
        }
    }
}
