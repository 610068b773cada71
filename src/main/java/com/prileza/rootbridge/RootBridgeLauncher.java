package com.prileza.rootbridge;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts RootService as root (su, then app_process on this APK) and hands the Messenger that the
 * root process broadcasts ("RootBridgeBinder", extra "wsmRootBridge") to the caller's
 * ServiceConnection, on the main thread. A start that fails is reported with a null binder, and
 * diagnostics() tells why.
 */
public final class RootBridgeLauncher {

    private static final String[] SU_PATHS = { "/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su" };

    static Messenger bridge;
    private static Process process;
    private static Context receiverContext;
    private static BridgeReceiver receiver;
    private static String lastError = "";

    public static void bind(Context context, ServiceConnection connection) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ComponentName name = new ComponentName(context, RootService.class);
        String su = null;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                su = path;
                break;
            }
        }
        if (su == null) {
            lastError = "su not found";
            mainHandler.post(new ResultTask(connection, name, null, null));
            return;
        }
        unregister();
        bridge = null;
        receiverContext = context;
        receiver = new BridgeReceiver(connection, name);
        context.registerReceiver(receiver, new IntentFilter("RootBridgeBinder"), "com.netop.host.DYNAMIC_BROADCASTS", mainHandler);
        try {
            process = Runtime.getRuntime().exec(su);
            OutputStream commands = process.getOutputStream();
            commands.write(("export CLASSPATH=" + context.getPackageCodePath() + "\n"
                    + "exec app_process /system/bin " + RootService.class.getName() + "\n").getBytes());
            commands.flush();
        } catch (IOException ex) {
            lastError = "su failed: " + ex.getMessage();
            unregister();
            mainHandler.post(new ResultTask(connection, name, null, null));
            return;
        }
        new ProcessWatcher(process, mainHandler, connection, name).start();
    }

    /**
     * Asks the root bridge to quit (request 1).
     */
    public static void unbind() throws RemoteException {
        Messenger messenger = bridge;
        bridge = null;
        process = null;
        unregister();
        if (messenger != null) {
            messenger.send(Message.obtain(null, 1));
        }
    }

    public static String diagnostics() {
        return lastError;
    }

    static void unregister() {
        if (receiver != null) {
            try {
                receiverContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiver = null;
            receiverContext = null;
        }
    }

    static final class BridgeReceiver extends BroadcastReceiver {
        final ServiceConnection connection;
        final ComponentName name;

        BridgeReceiver(ServiceConnection connection, ComponentName name) {
            this.connection = connection;
            this.name = name;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            Messenger messenger = intent.getParcelableExtra("wsmRootBridge");
            if (messenger != null && bridge == null) {
                bridge = messenger;
                connection.onServiceConnected(name, messenger.getBinder());
            }
        }
    }

    /**
     * Waits for the root process: an end before the bridge arrived is a failed start, an end
     * after it a lost bridge.
     */
    static final class ProcessWatcher extends Thread {
        final Process watched;
        final Handler handler;
        final ServiceConnection connection;
        final ComponentName name;

        ProcessWatcher(Process watched, Handler handler, ServiceConnection connection, ComponentName name) {
            super("RootBridgeWatcher");
            this.watched = watched;
            this.handler = handler;
            this.connection = connection;
            this.name = name;
        }

        @Override
        public final void run() {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int exitCode = -1;
            try {
                InputStream errors = watched.getErrorStream();
                byte[] buffer = new byte[512];
                int n;
                while ((n = errors.read(buffer)) > 0) {
                    output.write(buffer, 0, n);
                }
                exitCode = watched.waitFor();
            } catch (IOException ignored) {
            } catch (InterruptedException ignored) {
            }
            String error = "root process ended (" + exitCode + ") " + output.toString().trim();
            handler.post(new ResultTask(connection, name, error, watched));
        }
    }

    static final class ResultTask implements Runnable {
        final ServiceConnection connection;
        final ComponentName name;
        final String error;
        final Process ended;

        ResultTask(ServiceConnection connection, ComponentName name, String error, Process ended) {
            this.connection = connection;
            this.name = name;
            this.error = error;
            this.ended = ended;
        }

        @Override
        public final void run() {
            if (ended == null) {
                connection.onServiceConnected(name, null);
                return;
            }
            if (ended != process) {
                // a process that was unbound or replaced
                return;
            }
            process = null;
            if (bridge == null) {
                lastError = error;
                unregister();
                connection.onServiceConnected(name, null);
            } else {
                bridge = null;
                unregister();
                connection.onServiceDisconnected(name);
            }
        }
    }
}
