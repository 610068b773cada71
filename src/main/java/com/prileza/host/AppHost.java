package com.prileza.host;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.prileza.host.passivity.MyCloudTicket;
import com.prileza.host.proximity.FrameProvider;

import java.io.FileDescriptor;

/**
 * Java face of the native remote-control engine. The engine calls back into the HostService kept
 * by initialize.
 */
public class AppHost
{
    static
    {
        // Runs once, when the class is first used, so every native below is bound before it can be
        // called; a missing library makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("host");
    }

    /**
     * Public and static, so getInstance returns whatever was set last.
     */
    public static AppHost instance;

    public HostService hostService;

    /**
     * Null until an engine has been initialized.
     */
    public static AppHost getInstance()
    {
        return instance;
    }

    /**
     * Help invite settings as the engine keeps them.
     */
    public static class HelpInviteProperties
    {
        /**
         * These are the same three values setHelpInviteSettings takes, in the same order.
         */
        public int maxLogins;
        public boolean disconnectGuests;
        public boolean stopHost;
    }

    // Engine life cycle

    /**
     * Keeps the service for the engine's callbacks and sets the instance.
     */
    public native boolean initialize(HostService service, String storeName, boolean usePush);

    public native boolean loadConfiguration();

    /**
     * Starts the engine thread; the statuses arrive through HostService.onHostStatus.
     */
    public native boolean openThread();

    public native void closeThread();

    /**
     * Returns false when the engine did not close within waitSeconds.
     */
    public native boolean destroy(int waitSeconds);

    public native String getHostId();

    public static native void onServiceDestroy();

    public static native void pendingExit();

    public static native void saveDtlLog(String path);

    // Licence

    public native boolean checkLicense();

    public native void setTrial(int mode);

    public native void setMarket(int mode);

    public native boolean provideLicense(String licenseKey);

    public static native boolean checkConnectionMode(EnterpriseLicenseManager licenseManager, String licenseKey, String flags);

    // Guests

    public native boolean needPromptPassword();

    public native void storePasswordPromptResult(String password, boolean promptNextTime, boolean confirmAccess);

    /**
     * reply: 0 timeout, 1 allow, 2 deny.
     */
    public native void sendConfirmAccessReply(long sessionId, int reply);

    public native void sendChatMessage(String message);

    /**
     * Message 18 calls this and then resets the local chat state.
     */
    public native void endChat();

    /**
     * Message 90 calls this only when an engine exists.
     */
    public native void disconnectGuests();

    /**
     * ClipboardChangeListener passes the first item of each new clip here as text.
     */
    public native void setClipboardText(String text);

    // myCloud

    public native void startCsConnection(MyCloudTicket ticket);

    public static native void passiveProfileSubscription();

    // Help requests and help invites

    public native String[] getHelpRequestList();

    public native void requestHelp(int index);

    /**
     * Message 23 fills these from its bundle; missing keys arrive as null or 0.
     */
    public native void setHelpRequestSettings(int index, String helpServiceName, String providerAddress, int type, String description);

    /**
     * The answers come later through onHelpRequestStatus and onHelpInviteCreateResult.
     */
    public native void pollHelpRequests();

    /**
     * Returns 0 when the link creation has started.
     */
    public native int createHelpInviteLink(int validity, String roleName, long role, String domain);

    public native void cancelHelpInviteLink();

    public native HelpInviteProperties getHelpInviteSettings();

    /**
     * Message 29 fills these from its bundle; missing keys arrive as 0 or false.
     */
    public native void setHelpInviteSettings(int maxLogins, boolean disconnectGuests, boolean stopHost);

    public native String hrqGetName(int index);

    public native String hrqGetHelpServiceName(int index);

    public native String hrqGetProviderAddress(int index);

    public native int hrqGetProviderPort(int index);

    public native int hrqGetType(int index);

    public native String hrqGetDescription(int index);

    // Screen and input

    public static native void setupMediaProjection(Context context, int resultCode, Intent data);

    /**
     * mode: 0 none, 1 bridge, 2 Samsung.
     */
    public static native boolean initScreenDriver(int mode, int fd, long samsungHandle);

    public static native void changeScreenDriverZoom(boolean zoom);

    public static native void closeNativeScreenshot();

    public static native void setupProximityScreenOffDetector(FrameProvider frameProvider);

    public static native int getUnixFileDescriptor(FileDescriptor descriptor);

    /**
     * Returns 0 when no Samsung remote control is available.
     */
    public static native long initSamsungRemoteControl();

    public static native void sendKeypressEvent(KeyEvent event);

    /**
     * A web-connect alarm set through AlarmService went off; the engine wakes that web connect.
     */
    public static native void webConnectAlarm(long webConnectId);
}
