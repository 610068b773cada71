/*
 * Handles taps on rows of the help request list. The tapped item is read back from the
 * HelpRequest's list view. For an active request it sends message 21, with the row id in arg1, to
 * the service messenger. If there is no messenger, or the send throws RemoteException, it logs and
 * has HelpRequest rebuild its adapter.
 */
package com.prileza.host;

import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;

import com.prileza.utils.common.WLog;

final class HelpRequestItemClickListener implements AdapterView.OnItemClickListener
{
    final HelpRequest helpRequest;
    
    HelpRequestItemClickListener(final HelpRequest helpRequest) {
        this.helpRequest = helpRequest;
    }
    
    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
        final HelpRequest.HrqStatusItem hrqStatusItem = (HelpRequest.HrqStatusItem)this.helpRequest.listView.getItemAtPosition(position);
        // The invite row opens the help invite screen, active rows send a help request, and other
        // rows are ignored.
        if (hrqStatusItem.isInvite()) {
            this.helpRequest.startHelpInvite();
        }
        else if (hrqStatusItem.isActive()) {
            String.format("Item class = %s, name = %s, position = %d, id = %d", view.getClass().getName(), hrqStatusItem.getName(), position, id);
            // Message.obtain takes a message from the shared pool.
            final Message message = Message.obtain(null, 21);
            try {
                if (this.helpRequest.serviceLink.getMessenger() == null) {
                    WLog.v("HelpRequest: cannot request help without a service");
                    this.helpRequest.rebuildAdapter();
                }
                else {
                    // The long row id is cast to int to fit arg1.
                    message.arg1 = (int)id;
                    this.helpRequest.serviceLink.getMessenger().send(message);
                }
            }
            catch (RemoteException ex) {
                WLog.v("HelpRequest: dead link on help request", ex);
                this.helpRequest.rebuildAdapter();
            }
        }
    }
}
