package com.prileza.host;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.prileza.utils.common.WLog;

/**
 * Sends the create (24) or cancel (25) command of the help-invite screen's buttons to the service.
 */
final class HelpInviteClickListener implements View.OnClickListener
{
    final HelpInviteStart activity;

    HelpInviteClickListener(final HelpInviteStart activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final Bundle args = new Bundle();
        // buildInviteCommand fills args and returns 24 or 25; for a view with no command it
        // returns 0 and nothing is sent.
        final int command = HelpInviteStart.buildInviteCommand(this.activity, view.getId(), args);
        // Without a connected service there is no one to send the command to.
        if (command != 0 && this.activity.hostLink.getMessenger() != null) {
            final Message message = Message.obtain(null, command);
            message.setData(args);
            try {
                this.activity.hostLink.getMessenger().send(message);
            }
            catch (RemoteException ex) {
                // A dead link is only logged; the click is lost and not retried.
                WLog.v("HelpInviteStart: link dead", ex);
            }
        }
    }
}
