package com.prileza.host.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceActivity;

import com.prileza.host.ServiceLink;
import com.prileza.host.ServiceLinkFactory;
import com.prileza.host.ServiceListener;
import com.prileza.utils.common.WLog;

/**
 * Base of the settings screens: binds the host service for the screen's lifetime (a screen that
 * listens overrides the ServiceListener callbacks) and builds dialog 101 from the "message" and
 * "header" arguments.
 */
public abstract class AbstractSettings extends PreferenceActivity implements ServiceListener {

    Dialog dialog;
    /**
     * Set in onCreate, so getService and sendToService must not be called before it.
     */
    private ServiceLink serviceLink;

    /** The service's messenger, or null while it is not connected. */
    final Messenger getService() {
        return serviceLink.getMessenger();
    }

    /** Tells the service of a saved change; nothing is sent while it is not connected. */
    final void sendToService(int what) {
        // While the service is not connected the change is dropped, not queued.
        if (getService() != null) {
            try {
                getService().send(Message.obtain(null, what));
            } catch (RemoteException e) {
                // The service went away; the change is only logged and never resent.
                WLog.v("Settings: link dead", e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceLink = ServiceLinkFactory.create(this, this);
        serviceLink.bind(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so broadcasts reach the screen only in the foreground.
        serviceLink.registerReceiver();
    }

    @Override
    protected void onPause() {
        serviceLink.unregisterReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        serviceLink.unbind();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == 101) {
            // Built once. Later showings go through onPrepareDialog, which puts in the new
            // arguments. args must not be null.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(args.getString("header"))
                    .setMessage(args.getString("message"))
                    .setNeutralButton(android.R.string.ok, new DismissDialogListener(this))
                    .create();
            return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 101) {
            ((AlertDialog) dialog).setTitle(args.getString("header"));
            ((AlertDialog) dialog).setMessage(args.getString("message"));
            // Keeps the dialog on screen now, also when the framework reuses the one built before.
            this.dialog = dialog;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public IntentFilter getFilter() {
        // An empty filter matches no action, so the base screen gets no broadcasts.
        return new IntentFilter();
    }

    @Override
    public void onBroadcast(String action, Bundle data) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }
}
