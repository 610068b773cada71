/*
 * Lists text messages received through the host service and lets the user clear them. On connect
 * it sends message code 70. A history broadcast installs a new MessageAdapter filled from the
 * parallel text and timestamp arrays, and incoming broadcasts append to that adapter. When the
 * service cannot be reached, on a failed bind, missing messenger, failed send or disconnect,
 * notification 17 is cancelled instead. Pausing sends code 72 before the receiver is unregistered,
 * and the options menu captured in onCreateOptionsMenu drives the menu key on API 11 and above.
 */
package com.prileza.host;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

/**
 * This activity displays a list of incoming messages
 */
public class Messages extends Activity implements ServiceListener {

    private ListView messageList;

    ServiceLink serviceLink = ServiceLinkFactory.create(this, this);
    /**
     * Set once the menu is inflated and cleared in onDestroy; while it is null, the menu key gets
     * default handling.
     */
    private Menu optionsMenu = null;

    private void cancelNotification()
    {
        // Cancel message notification
        NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by id alone, so whatever notification this app posted under id 17 is removed.
        nm.cancel(17);    		
    }

    @Override 
    public final void onConnected() {
        try {
            Message msg = Message.obtain( null, 70);
            if( this.serviceLink.getMessenger() == null) {
                WLog.v("Messages: cannot resume without service");
                cancelNotification();
            }
            else {				
                this.serviceLink.getMessenger().send(msg);
            }			
        } catch( RemoteException e) {
            WLog.v("Messages: link dead", e);
            cancelNotification();
        }
    }

    @Override 
    public final void onBroadcast(String action, Bundle data) {
        if(action.equals("com.prileza.host.ACTION_MESSAGES_INCOMING")) {
            // Uses the MessageAdapter installed by the history handler below. A new message is
            // added to the end of the list; before the first history there is no list yet, and
            // that history brings the message too.
            MessageAdapter messages = (MessageAdapter)this.messageList.getAdapter();
            String msgText = data.getString("incomingMessageText");
            long timeStamp = data.getLong("incomingMessageTimestamp");
            if (messages != null)
                messages.add(new MessageRecord(timeStamp, msgText));
        }
        else if(action.equals("com.prileza.host.ACTION_MESSAGES_HISTORY")) {
            MessageAdapter messages = new MessageAdapter(this);
            // Each history replaces the previous adapter, so the list holds exactly the history
            // just received.
            this.messageList.setAdapter(messages);
            String[] messagetexts = data.getStringArray("messageTexts") ;
            long[] timestamps = data.getLongArray("timeStamps");
            // Texts and timestamps are paired by index, and the length of the text array sets the
            // count.
            int count = messagetexts.length;
            for(int i = 0;i<count;++i) {
                messages.add(new MessageRecord(timestamps[i], messagetexts[i]));
            }
        }
    }

    @Override
    public final IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.prileza.host.ACTION_MESSAGES_INCOMING");
        filter.addAction("com.prileza.host.ACTION_MESSAGES_HISTORY");
        return filter;
    }

    @Override
    public final void onDisconnected() {
        cancelNotification();
    }

    @Override
    public void onCreate(Bundle bundle) {
        setTitle(Branding.formatWithCompanyName(this, R.string.messages_label_branded));
        super.onCreate(bundle);
        this.setContentView(R.layout.simple_list_layout);
        this.messageList = (ListView)this.findViewById( R.id.listView );
        TextView empty = (TextView) this.findViewById(android.R.id.empty);
        empty.setText(R.string.no_messages);
        // The empty view shows the no-messages text whenever the list has no rows or no adapter is
        // set.
        this.messageList.setEmptyView(empty);

        if( !this.serviceLink.bind(true) ) {
            cancelNotification();			
        }

        // The up arrow needs the action bar, which exists from API 11; the home button flag is set
        // separately from API 14.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // API 11 and above get the action bar layout of the menu, and older releases get the plain
        // one.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            inflater.inflate(R.menu.messagesmenu_actionbar, menu);
        }
        else {
            inflater.inflate(R.menu.messagesmenu, menu);
        }
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        this.serviceLink.unbind();
        this.optionsMenu = null;
        super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
    	// For Android 3.x and above, we are using optionsMenu
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
		  keyCode == KeyEvent.KEYCODE_MENU && optionsMenu != null ) {
			// The menu key press is consumed so that only onKeyUp opens the overflow item.
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
    	// For Android 3.x and above, we are using optionsMenu
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
		  keyCode == KeyEvent.KEYCODE_MENU && optionsMenu != null ) {
			// Opens the menu_overflow item as if it had been tapped.
			optionsMenu.performIdentifierAction(R.id.menu_overflow, 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A missing messenger cancels the notification but does not stop the item from being
        // handled below.
        if( this.serviceLink.getMessenger() == null) {
            cancelNotification();
        }
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // CLEAR_TOP returns to an existing Host in this task by finishing the
                    // activities above it, this one included.
                    final Intent i = new Intent(this, Host.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    return true;
                case R.id.messagesClearHistory:
                    // The local list is cleared before code 71 is sent, and only when the
                    // messenger exists; the item counts as handled either way.
                    if (this.serviceLink.getMessenger() != null) {
                        MessageAdapter messages = (MessageAdapter)this.messageList.getAdapter();
                        messages.clear();
                        messages.notifyDataSetChanged();

                        Message msg = Message.obtain( null, 71 );
                        this.serviceLink.getMessenger().send(msg);
                    }
                    return true;
            }
        } catch (RemoteException e) {
            // A failed send leaves the local list already cleared; the notification is cancelled
            // and the item falls through to the default handler.
            this.cancelNotification();
            WLog.v("Messages: failed to clear history");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Both branches unregister the receiver and call super.onPause; only when the messenger
        // exists is code 72 sent first, and a send failure cancels the notification without
        // stopping the pause.
        if( this.serviceLink.getMessenger() == null) {
            this.cancelNotification();
            this.serviceLink.unregisterReceiver();
            super.onPause();
        }
        else {
            try {
                Message msg = Message.obtain( null, 72);
                this.serviceLink.getMessenger().send(msg);
            } catch( RemoteException e) {
                this.cancelNotification();
                WLog.v("Messages: pause notification failed",e);
            }

            this.serviceLink.unregisterReceiver();
            super.onPause();
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	return true;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	this.serviceLink.registerReceiver();    	
    }
}
