package com.prileza.rootbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Process;
import android.util.Base64;
import android.view.InputEvent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The local bridge service as the app binds it: its message protocol, the client certificate
 * check and the error replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RootBridgeServiceTest.RecordingInputManager.class)
public class RootBridgeServiceTest {

    // two self-signed EC certificates: the app's own key and a foreign one
    static final String OWN_CERT = "MIIBMDCB16ADAgECAggRkeFll6Oz4jAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwFhMCAXDTI2MTIxMjIwMTczN1oYDzIxMjYxMTE4MjAxNzM3WjAMMQowCAYDVQQDEwFhMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEEF4ZNYzKwKCoJSTH4efkh+q2iUFsyyABwgYbWDwI6cVjM8Tc1g6h/JeFC7jScxopxu5jSvzI0dZuZpSnZoFZyaMhMB8wHQYDVR0OBBYEFIgUPHMAheFqAGWV8rEUQOYB7tDBMAoGCCqGSM49BAMCA0gAMEUCIEWpNxaqxOFe7xIPKD8QRYM5Uhcj1ToYld6hTgntQ6eOAiEA6nKwpie331zFZLhEY4Gc9suPHTRiic554VlCf273jQI=";
    static final String FOREIGN_CERT = "MIIBMDCB16ADAgECAghp0A6RTGQJFzAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwFiMCAXDTI2MTIxMjIwMTc0MVoYDzIxMjYxMTE4MjAxNzQxWjAMMQowCAYDVQQDEwFiMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEKj/bXoYG0vgDYxKCBRfUY7a4/1BCUiBVMcZBZddKze+HdFiFOl7dusyXeC3p2CrcKv8BlznT6lsAjWr/Sg0BK6MhMB8wHQYDVR0OBBYEFPx2cgf2J1OUq5qN8pcDSre8UeyMMAoGCCqGSM49BAMCA0gAMEUCICAX7vykKaLx9y3bwVRXue/I1Z+HkcvATxWMYluspj9/AiEAnPzrMjz4XL/KvSkV+FHIj49y1BQlYR41XjE4P3C/gCU=";
    /**
     * Mapped to the foreign package below. It has to differ from the test process uid.
     */
    static final int FOREIGN_UID = 12345;

    /** The input system's side of the injection: what reached it. */
    @Implements(InputManager.class)
    public static class RecordingInputManager extends ShadowInputManager {
        /**
         * Static, so the shadow and the test see the same list. Every access locks the list
         * because injection can run on a thread other than the test's.
         */
        static final List<InputEvent> injected = new ArrayList<>();

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            synchronized (injected) {
                injected.add(event);
            }
            return true;
        }
    }

    final List<Message> replies = new ArrayList<>();
    final List<int[]> transactions = new ArrayList<>();
    Messenger bridge;
    Messenger replyTo;

    static PackageInfo signedPackage(String name, String cert) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // One signature, built from the Base64-decoded DER certificate.
        info.signatures = new Signature[] { new Signature(Base64.decode(cert, Base64.DEFAULT)) };
        return info;
    }

    /**
     * The app signed with its own key, a foreign app signed with another, and the system's package
     * service as the bridge reaches it, answered by the app's package manager.
     */
    public static void installPackages() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String own = RuntimeEnvironment.getApplication().getPackageName();
        // The app's own entry gets OWN_CERT in place, so a caller with the app's uid carries the
        // app's own signature.
        shadowOf(pm).getInternalMutablePackageInfo(own).signatures = signedPackage(own, OWN_CERT).signatures;
        shadowOf(pm).installPackage(signedPackage("com.example.foreign", FOREIGN_CERT));
        // These uid-to-package mappings are what name the package behind each calling uid.
        shadowOf(pm).setPackagesForUid(Process.myUid(), own);
        shadowOf(pm).setPackagesForUid(FOREIGN_UID, "com.example.foreign");
        // Only getPackagesForUid and getPackageInfo are answered, both by the app's
        // PackageManager. Every other method gets null, which throws for any method returning a
        // primitive.
        IPackageManager packageService = (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class[] { IPackageManager.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getPackagesForUid")) {
                        return pm.getPackagesForUid((Integer) args[0]);
                    }
                    if (method.getName().equals("getPackageInfo")) {
                        return pm.getPackageInfo((String) args[0], ((Number) args[1]).intValue());
                    }
                    return null;
                });
        // Registered under "package", so a lookup of the system package service returns this
        // proxy.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packageService);
    }

    @Before
    public void bindBridge() {
        installPackages();
        LocalRcBridgeService service = Robolectric.buildService(LocalRcBridgeService.class).create().get();
        bridge = new Messenger(service.onBind(new Intent(RuntimeEnvironment.getApplication(), LocalRcBridgeService.class)));
        replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles it once handleMessage returns.
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                replies.add(copy);
            }
        });
    }

    /**
     * replyTo is set, so the bridge has somewhere to send its answer.
     */
    Message request(int what) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyTo;
        return msg;
    }

    void send(Message msg, int uid) throws Exception {
        // The uid is faked only around the send and restored before the looper runs, so later
        // requests carry the test's own uid.
        ShadowBinder.setCallingUid(uid);
        bridge.send(msg);
        ShadowBinder.setCallingUid(Process.myUid());
        shadowOf(Looper.getMainLooper()).idle();
    }

    Message lastReply() {
        assertTrue("no reply", !replies.isEmpty());
        return replies.get(replies.size() - 1);
    }

    @Test
    public void answersFeaturesToItsOwnApp() throws Exception {
        send(request(20), Process.myUid());
        Message reply = lastReply();
        assertEquals(20, reply.what);
        // the power service is there: reboot, and shutdown through its three-argument method
        assertEquals(3, reply.arg1);
    }

    @Test
    public void refusesForeignClient() throws Exception {
        send(request(20), FOREIGN_UID);
        Message reply = lastReply();
        // The error reply layout: what is 0, arg1 holds the error code, arg2 holds the refused
        // request's what, and the text is under "msg" in the data.
        assertEquals(0, reply.what);
        assertEquals(1, reply.arg1);
        assertEquals(20, reply.arg2);
        assertEquals("Access denied", reply.getData().getString("msg"));
    }

    @Test
    public void injectsKeyCodeThroughInputSystem() throws Exception {
        Message msg = request(7);
        // Request 7 carries the key code to inject in arg1.
        msg.arg1 = KeyEvent.KEYCODE_HOME;
        send(msg, Process.myUid());
        // Injection arrives asynchronously. The test waits up to 5 s for both events, the key down
        // followed by the key up.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (RecordingInputManager.injected) {
                if (RecordingInputManager.injected.size() >= 2) break;
            }
            Thread.sleep(20);
        }
        synchronized (RecordingInputManager.injected) {
            assertEquals(2, RecordingInputManager.injected.size());
            KeyEvent down = (KeyEvent) RecordingInputManager.injected.get(0);
            KeyEvent up = (KeyEvent) RecordingInputManager.injected.get(1);
            assertEquals(KeyEvent.KEYCODE_HOME, down.getKeyCode());
            assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
            assertEquals(KeyEvent.ACTION_UP, up.getAction());
        }
    }

    @Test
    public void surfaceScreenshotWithoutFrameworkMethodRepliesLinkErrorAndDone() throws Exception {
        Binder client = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Records each call's code and the first int of its data.
                transactions.add(new int[] { code, data.readInt() });
                return true;
            }
        };
        Message msg = request(14);
        Messenger answerTo = new Messenger(client);
        msg.obj = answerTo;
        Bundle data = msg.getData();
        data.putBoolean("surfaceMode", true);
        data.putParcelable("producer", null);
        data.putParcelable("displayBinder", new Messenger(new Binder()));
        send(msg, Process.myUid());
        // The reply is arg1 8 with arg2 echoing request 14, and obj returns the same Messenger.
        // The client binder gets exactly one call, code 19 with first int 0.
        Message reply = lastReply();
        assertEquals(8, reply.arg1);
        assertEquals(14, reply.arg2);
        assertSame(answerTo, reply.obj);
        assertEquals(1, transactions.size());
        assertEquals(19, transactions.get(0)[0]);
        assertEquals(0, transactions.get(0)[1]);
    }

    @Test
    public void missingDevicesAndUnknownRequestGetErrorReplies() throws Exception {
        // Request 2 with no device gets arg1 2. So does request 4 with 999 as its device. An
        // unknown request 99 gets arg1 9. arg2 always echoes the request.
        send(request(2), Process.myUid());
        assertEquals(2, lastReply().arg1);
        assertEquals(2, lastReply().arg2);
        Message input = request(4);
        input.arg1 = 999;
        send(input, Process.myUid());
        assertEquals(2, lastReply().arg1);
        assertEquals(4, lastReply().arg2);
        send(request(99), Process.myUid());
        assertEquals(9, lastReply().arg1);
        assertEquals(99, lastReply().arg2);
    }
}
