/*
 * Settings button handler for the invite row. Unlike the help request handler, it does not check
 * whether the item is active. Each click sends message 28, with the row's item id in arg1, to the
 * HelpRequest service messenger. On a missing messenger or a RemoteException it logs and rebuilds
 * the adapter.
 */
package com.prileza.host;

import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.prileza.utils.common.WLog;

final class InviteSettingsClickListener implements View.OnClickListener
{
    final HelpRequestAdapter adapter;
    final int position;
    
    InviteSettingsClickListener(final HelpRequestAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }
    
    @Override
    public final void onClick(final View view) {
        try {
            final Message msg = Message.obtain(null, 28);
            if (this.adapter.helpRequest.serviceLink.getMessenger() == null) {
                WLog.v("HelpRequest: cannot invite help without a service");
                this.adapter.helpRequest.rebuildAdapter();
            }
            else {
                // The id is read from the adapter by position when the button is clicked.
                msg.arg1 = (int)this.adapter.getItemId(this.position);
                this.adapter.helpRequest.serviceLink.getMessenger().send(msg);
            }
        }
        catch (RemoteException ex) {
            WLog.v("HelpRequest: dead link on help invite settings", ex);
            this.adapter.helpRequest.rebuildAdapter();
        }
    }
}
