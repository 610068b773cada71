/*
 * Runs the chat screen for a host session: it binds to the service through a ServiceLink, sends
 * code 16 once connected, and redraws from three broadcasts that carry the history, single new
 * lines and a status code. setChatState maps that status onto the send button and the message or
 * offline box. onPrepareOptionsMenu then shows End chat only while sending is enabled. Receiver
 * registration follows onResume and onPause. Any failure to reach the service ends in stopChat.
 * Line is the parcelable record that the adapter lists and the service sends.
 */
package com.prileza.host;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

public class Chat extends Activity implements ServiceListener {
    private ListView chatLines;
    private EditText offlineText;
    EditText messageText;
    /**
     * Holds Line objects in arrival order; onBroadcast and the clear-history menu item are the
     * only places in this class that change it.
     */
    ChatLineAdapter chatAdapter;
    /**
     * Set in onCreate from the "hostId" extra, or from a string resource when the intent has no
     * extras; this class itself never reads it.
     */
    String hostId;
    /**
     * Created during field initialisation, with this activity as both the context and the listener
     * that receives connect, disconnect and broadcast callbacks.
     */
    ServiceLink serviceBinder = ServiceLinkFactory.create(this, this);
    /**
     * Set by onCreateOptionsMenu and cleared in onDestroy; the menu-key handlers act only while it
     * is non-null.
     */
    private Menu optionsMenu = null;

    /**
     * Status 0 enables input, 1 shows the offline text and 2 the stopped text; both of those hide
     * the input box and disable send. Any other value leaves the views as they are.
     */
    private void setChatState(int chatStatus) {
        final Button sendButton = (Button) findViewById(R.id.sendButton);
        if (chatStatus == 0) {
            sendButton.setEnabled(true);
            offlineText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            return;
        }
        if (chatStatus == 1) {
            sendButton.setEnabled(false);
            messageText.setVisibility(View.GONE);
            offlineText.setText(getString(R.string.chat_offline_text));
            offlineText.setVisibility(View.VISIBLE);
            return;
        }
        if (chatStatus == 2) {
            messageText.setVisibility(View.GONE);
            offlineText.setText(getString(R.string.chat_stopped_text));
            offlineText.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
        }
    }

    /**
     * Puts the screen in the stopped state and cancels notification 7, but leaves the activity
     * open so the history stays readable.
     */
    final void stopChat() {
        setChatState(2);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(7);
    }

    @Override
    public final void onConnected() {
        try {
            // Code 16 is sent on every connect; if the messenger is missing or the send fails, the
            // chat is stopped instead.
            final Message msg = Message.obtain(null, 16);
            if (this.serviceBinder.getMessenger() == null) {
                WLog.v("Chat: cannot resume without service");
                stopChat();
                return;
            }
            this.serviceBinder.getMessenger().send(msg);
        } catch (RemoteException err) {
            WLog.v("Chat: link dead, close activity", err);
            stopChat();
        }
    }

    @Override
    public final void onBroadcast(String action, Bundle bundle) {
        if (action.equals("com.prileza.host.ACTION_CHAT_HISTORY")) {
            chatAdapter.clear();
            // Replaces the whole list rather than merging, so a repeated history broadcast does
            // not duplicate lines.
            for (Chat.Line line : bundle.<Chat.Line>getParcelableArrayList("chatHistory")) {
                chatAdapter.add(line);
            }
            chatAdapter.notifyDataSetChanged();
            return;
        }
        if (action.equals("com.prileza.host.ACTION_CHAT_INCOMING_MESSAGE")) {
            Chat.Line incomingMessage = (Chat.Line) bundle.getParcelable("chatIncomingMessage");
            chatAdapter.add(incomingMessage);
            chatAdapter.notifyDataSetChanged();
            return;
        }
        if (action.equals("com.prileza.host.ACTION_CHAT_STATUS")) {
            // A missing "chatStatus" defaults to 1, so the screen shows the offline state.
            final int status = bundle.getInt("chatStatus", 1);
            setChatState(status);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                // Rebuilds the menu so that onPrepareOptionsMenu reads the new send-button state
                // and shows or hides End chat to match.
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public final IntentFilter getFilter() {
        // Must list the same three actions that onBroadcast handles; other actions never reach
        // this activity.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.prileza.host.ACTION_CHAT_INCOMING_MESSAGE");
        filter.addAction("com.prileza.host.ACTION_CHAT_HISTORY");
        filter.addAction("com.prileza.host.ACTION_CHAT_STATUS");
        return filter;
    }

    @Override
    public final void onDisconnected() {
        stopChat();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The title is set before super.onCreate, taking its text from a branded resource
        // formatted with the product name.
        setTitle(Branding.formatWithProductName(this, R.string.chat_label_branded));

        super.onCreate(bundle);
        setContentView(R.layout.chat);

        chatLines = (ListView) findViewById(R.id.chatLines);
        chatLines.setEmptyView(findViewById(android.R.id.empty));
        messageText = (EditText) findViewById(R.id.messageText);
        offlineText = (EditText) findViewById(R.id.chatOfflineText);
        final Button sendButton = (Button) findViewById(R.id.sendButton);

        chatAdapter = new ChatLineAdapter(this, this);

        this.chatLines.setAdapter(this.chatAdapter);

        // Stack-from-bottom in always-scroll mode keeps the newest line in view as lines arrive.
        this.chatLines.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        this.chatLines.setStackFromBottom(true);

        final Bundle extras = this.getIntent().getExtras();
        if (extras == null) {
            hostId = getString(R.string.chat_default_host_id);
        } else {
            // If extras exist but lack "hostId", getString returns null and hostId ends up null.
            hostId = extras.getString("hostId");
        }

        sendButton.setOnClickListener(this.sendListener);
        // Up navigation is enabled only when binding succeeds; a failed bind shows the stopped
        // state at once.
        if (this.serviceBinder.bind(true)) {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                this.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                this.getActionBar().setHomeButtonEnabled(true);
            }
        } else {
            this.stopChat();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        // Devices at API 11 or later get the action-bar menu layout; older devices get the classic
        // menu.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            inflater.inflate(R.menu.chatmenu_actionbar, menu);
        } else {
            inflater.inflate(R.menu.chatmenu, menu);
        }
        this.optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        this.serviceBinder.unbind();
        this.optionsMenu = null;
        super.onDestroy();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On API 11 and later the hardware menu key is consumed here so that onKeyUp can open the
        // overflow item in its place.
        if (android.os.Build.VERSION.SDK_INT >= 11 && keyCode == KeyEvent.KEYCODE_MENU && this.optionsMenu != null) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (android.os.Build.VERSION.SDK_INT >= 11 && keyCode == KeyEvent.KEYCODE_MENU && this.optionsMenu != null) {
            this.optionsMenu.performIdentifierAction(R.id.menu_overflow, 0);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A missing messenger stops the chat but does not return, so Home still works and the
        // other items skip their sends.
        if (serviceBinder.getMessenger() == null) {
        	stopChat();
        }
        Message message;
    	try {
            switch (item.getItemId()) {
            case android.R.id.home:
                final Intent menuIntent = new Intent(this, Host.class);
                // Returning home reuses the existing Host
                // instead of stacking a new one.
                menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(menuIntent);
                this.finish();
                return true;
            // End chat sends code 18 and closes only when the service is reachable; otherwise it
            // returns true and the screen stays open.
            case R.id.chatEndChat:
                if (serviceBinder.getMessenger() != null) {
                    message = Message.obtain(null, 18);
                    serviceBinder.getMessenger().send(message);
                    this.finish();
                }
                return true;
            case R.id.chatClearHistory:
                // Clears the local list even when the service is unreachable; code 14 is sent only
                // when a messenger exists.
                this.chatAdapter.clear();
                if (serviceBinder.getMessenger() != null) {
                    message = Message.obtain(null, 14);
                    serviceBinder.getMessenger().send(message);
                }
                return true;
            }

    	} catch (RemoteException err) {
            stopChat();
            WLog.v("Chat: failed to end chat");
    	}
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
    	// Both branches unregister the receiver, matching registerReceiver in onResume. Only the
    	// connected branch sends code 17 before pausing.
    	if (serviceBinder.getMessenger() == null) {
    		stopChat();
    		this.serviceBinder.unregisterReceiver();
    		super.onPause();
        } else {
	        try {
	            final Message msg = Message.obtain(null, 17);
	            this.serviceBinder.getMessenger().send(msg);
	        } catch (RemoteException err) {
	            stopChat();
	            WLog.v("Chat: pause notification failed", err);
	        }
			this.serviceBinder.unregisterReceiver();
			super.onPause();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
        Button sendButton = (Button) findViewById(R.id.sendButton);
        MenuItem endChat = menu.findItem(R.id.chatEndChat);
        // Ties the End chat item to the send button, which setChatState enables only in status 0.
        endChat.setVisible(sendButton.isEnabled());
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
		this.serviceBinder.registerReceiver();
    }

    private View.OnClickListener sendListener = new ChatSendClickListener(this);

    /**
     * One chat line: sender, text and a timestamp in milliseconds taken when the line is built
     * locally, or read back from a parcel.
     */
    static class Line implements Parcelable {
        public String sender;
        public long timeMillis;
        public String text;

        Line(String senderInput, String textInput) {
            this.setTimeToNow();
            this.sender = senderInput;
            this.text = textInput;
        }

        /**
         * Drops every carriage return, then splits at the first ">\n". For example, "host1>\nhi
         * \r\n" becomes sender "host1" and text "hi". Without the marker the sender is empty and
         * the whole input becomes the text. Only the text is trimmed.
         */
        Line(String lineInput) {
            this.setTimeToNow();
            String line = lineInput.replace("\r", "");
            int senderEnd = line.indexOf(">\n");
            if (senderEnd == -1) {
                this.sender = "";
                this.text = line;
            } else {
                this.sender = line.substring(0, senderEnd);
                this.text = line.substring(senderEnd + 2);
            }
            this.text = this.text.trim();
        }

        /**
         * Reads fields in the order that writeToParcel writes them (sender, time, text); changing
         * either side alone misaligns them.
         */
        Line(Parcel in) {
            this.sender = in.readString();
            this.timeMillis = in.readLong();
            this.text = in.readString();
        }

        private void setTimeToNow() {
            Time now = new Time();
            now.setToNow();
            // Converts the current local time to epoch milliseconds; passing false makes toMillis
            // use the time's own daylight-saving setting.
            this.timeMillis = now.toMillis(false);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(this.sender);
            out.writeLong(this.timeMillis);
            out.writeString(this.text);
        }

        /**
         * Parcelable requires this static CREATOR; the Bundle reads in onBroadcast use it to
         * rebuild Lines.
         */
        public static final Parcelable.Creator CREATOR = new ChatLineCreator();
    }
}
