/*
 * Settings button handler for a help request row. For an active item it sends message 22, with the
 * row's item id in arg1, through the HelpRequest service messenger; inactive items ignore the
 * click. A missing messenger or a RemoteException is logged, and HelpRequest then rebuilds its
 * adapter.
 */
package com.prileza.host;

import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.prileza.utils.common.WLog;

final class HelpRequestSettingsClickListener implements View.OnClickListener
{
    final HelpRequestAdapter adapter;
    final HelpRequest.HrqStatusItem item;
    final int position;
    
    HelpRequestSettingsClickListener(final HelpRequestAdapter adapter, final HelpRequest.HrqStatusItem item, final int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }
    
    @Override
    public final void onClick(final View view) {
        if (this.item.isActive()) {
            try {
                final Message message = Message.obtain(null, 22);
                if (this.adapter.helpRequest.serviceLink.getMessenger() == null) {
                    WLog.v("HelpRequest: cannot request help without a service");
                    this.adapter.helpRequest.rebuildAdapter();
                }
                else {
                    // The id is read from the adapter by position at click time.
                    message.arg1 = (int)this.adapter.getItemId(this.position);
                    this.adapter.helpRequest.serviceLink.getMessenger().send(message);
                }
            }
            catch (RemoteException ex) {
                WLog.v("HelpRequest: dead link on help request settings", ex);
                this.adapter.helpRequest.rebuildAdapter();
            }
        }
    }
}
