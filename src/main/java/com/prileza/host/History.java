/*
 * Shows the host's event history, newest first, as kept by a background service. When the service
 * link connects, onConnected sends message 13 to the service's messenger; the full history then
 * arrives as a broadcast that replaces the adapter contents. Later single-event broadcasts are
 * inserted at the top with the count held at HISTORY_LIMIT. The receiver for these broadcasts is
 * registered in onResume and unregistered in onPause.
 */
package com.prileza.host;

import android.app.ListActivity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;
import android.view.KeyEvent;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

public class History extends ListActivity implements ServiceListener {
        
    /**
     * Created once in onCreate and kept for the activity's life; both broadcasts edit it in place.
     */
    private HistoryAdapter eventAdapter;
    private ServiceLink serviceLink = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        serviceLink = ServiceLinkFactory.create(this, getParent());   
        Bundle bundle = getIntent().getExtras();
        // Intent extras, when present, are handed to super.onCreate in place of the saved state.
        super.onCreate( ((bundle != null) ? bundle : savedInstanceState) );
        eventAdapter = new HistoryAdapter( this );
        setListAdapter( eventAdapter );
        if (!serviceLink.bind(false)) {
        }
    }

    @Override
    protected void onDestroy() {
        serviceLink.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Requires a Host parent activity; its menu key is consumed here and acted on in onKeyUp.
        if (((Host) getParent()).isMenuKey(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (((Host) getParent()).performMenuKeyAction(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        serviceLink.registerReceiver();
    }

    @Override    
    protected void onPause() {
        serviceLink.unregisterReceiver();
        super.onPause();
    }

    /**
     * Requests the full history with message 13; if there is no messenger or the send fails, the
     * failure is only logged and the list keeps its current items.
     */
    @Override
    public final void onConnected() {
        try {
            Message msg = Message.obtain(null, 13);

            if (serviceLink.getMessenger() == null) {
                WLog.v("History: cannot resume without service");
            }
            else {
                serviceLink.getMessenger().send(msg);
            }
        }
        catch (android.os.RemoteException e) {
            WLog.v("History: link dead", e);
        }
    }

    @Override
    public final void onDisconnected() {
        // Nothing to update here.
    }

    @Override
    public final void onBroadcast(String action, final Bundle extras) {
        if (action.equals("com.prileza.host.ACTION_HISTORY_NEW_EVENT")){
            Event event = (Event) extras.getParcelable("event");
            if (event != null){
                // Example: with 300 events shown, the one at index 299, the oldest, is removed
                // before the new event goes in at index 0, so the count stays 300.
                if (eventAdapter.getCount() == HISTORY_LIMIT){
                    eventAdapter.remove(eventAdapter.getItem(HISTORY_LIMIT - 1));
                }
                eventAdapter.insert(event, 0);
            }
        }
        else if (action.equals("com.prileza.host.ACTION_HISTORY_ALL_EVENTS")){
            // The list is cleared before refilling in array order, so a null array leaves it
            // empty.
            eventAdapter.clear();
            Parcelable[] allEvents = extras.getParcelableArray("eventsHistory");
            if (allEvents != null) {
                int count = allEvents.length;
                for (int i = 0; i < count; i++) {
                    Event event = (Event) allEvents[i];
                    eventAdapter.add(event);
                }
            }
        }
    }

    @Override
    public final IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prileza.host.ACTION_HISTORY_ALL_EVENTS");
        filter.addAction("com.prileza.host.ACTION_HISTORY_NEW_EVENT");
        return filter;
    }

    /**
     * One history entry sent as a Parcelable; type picks the message shown by getMessage, and
     * timeMillis holds the creation time in epoch milliseconds.
     */
    public static class Event implements Parcelable{
        public int type;
        public String text;
        public long timeMillis;

        /**
         * Stamps the event with the current time when it is constructed.
         */
        Event(int type, String text){
            Time time = new Time();
            time.setToNow();
            this.type = type;
            this.text = text;
            this.timeMillis = time.toMillis(false);
        }
        
        /**
         * Reads type, text and time in the order writeToParcel writes them.
         */
        Event(Parcel in){
            this.type = in.readInt();
            this.text = in.readString();
            this.timeMillis = in.readLong();
        }

        /**
         * Types 1 to 11 map to fixed messages and any other value to the unknown message; the text
         * field isn't used here.
         */
        public final String getMessage(final Context ctx){
            int id;
            switch(type) {
                case 1:
                    id = R.string.history_msg_guest_connected;
                    break;
                case 2:
                    id = R.string.history_msg_guest_disconnected;
                    break;
                case 3:
                    id = R.string.history_msg_chat_start;
                    break;
                case 4:
                    id = R.string.history_msg_chat_end;
                    break;
                case 5:
                    id = R.string.history_msg_nfm_message;
                    break;
                case 6:
                    id = R.string.history_msg_rc_start;
                    break;
                case 7:
                    id = R.string.history_msg_rc_end;
                    break;
                case 8:
                    id = R.string.history_msg_ft_start;
                    break;
                case 9:
                    id = R.string.history_msg_ft_end;
                    break;
                case 10:
                    id = R.string.history_msg_rm_start;
                    break;
                case 11:
                    id = R.string.history_msg_rm_end;
                    break;
                default:
                    id = R.string.history_msg_unknown;
            }
            return ctx.getString(id);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel p, int flags) {
            p.writeInt(this.type);
            p.writeString(this.text);
            p.writeLong(this.timeMillis);
        }
        public static final Parcelable.Creator CREATOR = new HistoryEventCreator();
    }

    /**
     * Maximum number of events kept after a new-event broadcast.
     */
    static final int HISTORY_LIMIT = 300;
}
