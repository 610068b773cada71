/*
 * Sends the user's answer to an access request to the service and closes the prompt. The allow
 * button maps to reply 1 and any other clicked view to reply 2, sent as arg1 of message code 35.
 * If there is no messenger, or the send fails, the prompt is closed through closeAccessPrompt
 * instead of finish.
 */
package com.prileza.host;

import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

final class ConfirmAccessClickListener implements View.OnClickListener {
    final ConfirmAccess activity;

    ConfirmAccessClickListener(ConfirmAccess confirmAccess) {
        this.activity = confirmAccess;
    }

    @Override
    public final void onClick(View view) {
        if (this.activity.serviceBinder.getMessenger() == null) {
            this.activity.closeAccessPrompt();
            return;
        }
        int reply = view.getId() == R.id.btnAllowAccess ? 1 : 2;
        try {
            Message m = Message.obtain(null, 35);
            m.arg1 = reply;
            this.activity.serviceBinder.getMessenger().send(m);
            this.activity.finish();
        } catch (RemoteException e) {
            WLog.v("ConfirmAccess: link dead", e);
            this.activity.closeAccessPrompt();
        }
    }
}
