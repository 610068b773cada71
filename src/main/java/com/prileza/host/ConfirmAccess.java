/*
 * Shows an allow or deny prompt for an access request, naming the user when the intent supplies
 * one. On bind the activity sends code 36 to the service. ConfirmAccessClickListener handles the
 * two buttons. The prompt closes on disconnect, on a failed or impossible send, on a failed bind,
 * and on any cancel broadcast. Closing cancels notification 2 and finishes the activity.
 */
package com.prileza.host;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

public class ConfirmAccess extends Activity implements ServiceListener {
    ServiceLink serviceBinder = ServiceLinkFactory.create(this, this);

    /**
     * Cancels notification 2 as well as finishing, so closing by any path also removes that
     * notification.
     */
    final void closeAccessPrompt() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
        this.finish();
    }

    @Override
    public final void onConnected() {
        try {
            Message msg = Message.obtain(null, 36);
            if (this.serviceBinder.getMessenger() == null) {
                WLog.v("ConfirmAccess: cannot resume without service");
                closeAccessPrompt();
            } else {
                this.serviceBinder.getMessenger().send(msg);
            }
        } catch (RemoteException err) {
            WLog.v("ConfirmAccess: link dead, close activity", err);
            closeAccessPrompt();
        }
    }

    @Override
    public final void onBroadcast(String action, Bundle bundle) {
        // Finishes without checking the action, since getFilter lets only the cancel action
        // through.
        this.finish();
    }

    @Override
    public final IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prileza.host.ACTION_CONFIRM_ACCESS_CANCEL");
        return filter;
    }

    @Override
    public final void onDisconnected() {
        closeAccessPrompt();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        setTitle(Branding.formatWithProductName(this, R.string.confirmAccess_label_branded));

        Bundle b = this.getIntent().getExtras();
        // When the intent has extras, super.onCreate receives them in place of the saved instance
        // state.
        super.onCreate(b != null ? b : bundle);

        setContentView(R.layout.confirmaccess);
        Button denyButton = (Button) this.findViewById(R.id.btnDenyAccess);
        denyButton.setOnClickListener(this.buttonListener);
        Button allowButton = (Button) this.findViewById(R.id.btnAllowAccess);
        allowButton.setOnClickListener(this.buttonListener);

        String userName = null;
        b = this.getIntent().getExtras();
        if (b != null) {
            userName = b.getString("userName");
        }

        // The generic question from the layout stays unless a non-empty user name arrives, which
        // is formatted into the per-user question.
        if (userName != null && userName.length() > 0) {
            TextView text = (TextView) this.findViewById(R.id.confirmText);
            text.setText(String.format(getString(R.string.confirmAccess_allow_question_user), userName));
        }

        if (!this.serviceBinder.bind(true)) {
            this.closeAccessPrompt();
        }
    }

    @Override
    protected void onDestroy() {
        this.serviceBinder.unbind();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unregisters in onPause to mirror registerReceiver in onResume, so broadcasts arrive only
        // while the prompt is in the foreground.
        this.serviceBinder.unregisterReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.serviceBinder.registerReceiver();
    }

    private View.OnClickListener buttonListener = new ConfirmAccessClickListener(this);
}
