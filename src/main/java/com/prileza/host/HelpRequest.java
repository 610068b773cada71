/*
 * Shows help request entries and invites kept by a background service, reached through a
 * ServiceLink, and updates them from broadcasts. When the link connects or a result returns to
 * this activity, requestRefresh sends message 20 to the service's messenger. The list then arrives
 * as a list broadcast that rebuilds the adapter from parcelled HrqStatusItem objects. Status
 * broadcasts edit one item by index and flip the active flags of the others. The hasActiveInvite
 * flag links broadcast handling to scheduleRefresh, which sends message 26 and reposts refreshTask
 * every 30 seconds while the flag is set; a missing messenger or a failed send installs an empty
 * adapter instead.
 */
package com.prileza.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

public class HelpRequest extends Activity implements ServiceListener {

    /**
     * True while an invite item is in an active state: any nonzero status in a list broadcast, or
     * exactly status 2 in a status broadcast. It is cleared in onResume and by list and clear
     * broadcasts, and scheduleRefresh polls only while it is set.
     */
    private boolean hasActiveInvite;
    private TextView emptyView;
    /**
     * Created and bound in onCreate and unbound in onDestroy; its broadcast receiver is registered
     * in onResume and unregistered in onPause.
     */
    ServiceLink serviceLink = null;
    private Handler handler;
    /**
     * Posted with a 30000 ms delay by scheduleRefresh and removed in onPause and at the start of
     * every scheduleRefresh, so repeated calls don't stack pending posts.
     */
    private Runnable refreshTask = new HelpRequestRefreshTask(this);
    ListView listView;

    private final AdapterView.OnItemClickListener itemClickListener = new HelpRequestItemClickListener(this);

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        serviceLink = ServiceLinkFactory.create(this, getParent());
        handler = new Handler(Looper.getMainLooper());
        hasActiveInvite = false;
        Bundle bundle = getIntent().getExtras();
        // Intent extras, when present, are handed to super.onCreate in place of the saved state
        // bundle.
        super.onCreate( ((bundle != null) ? bundle : savedInstanceState) );

        setContentView(R.layout.simple_list_layout);

        listView = (ListView) findViewById( R.id.listView );
        emptyView = (TextView) findViewById( android.R.id.empty );
        // The empty view stays blank until a list broadcast or a clear broadcast puts a message in
        // it.
        emptyView.setText("");
        listView.setEmptyView(emptyView);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(itemClickListener);

        // When bind(false) returns false an empty adapter is installed right away, so the list has
        // an adapter and shows the empty view; when it returns true the adapter is set later by a
        // broadcast or by onDisconnected.
        if (!serviceLink.bind(false)) {
            rebuildAdapter();
        }
    }

    /**
     * Marks every non-invite item except the one at position inactive and redraws; it never sets
     * position active and never touches invites. Example: items [invite, A, B, C] with position 2
     * leave the invite and B as they were and make A and C inactive.
     */
    private static void deselectOthers(int position, HelpRequestAdapter adapter){
        for (int i = 0; i < adapter.getCount(); i++){
            HelpRequest.HrqStatusItem hrq = (HelpRequest.HrqStatusItem) adapter.getItem(i);
            if (i != position && !hrq.isInvite()){
                hrq.setActive(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    // Opens the help invite screen
    void startHelpInvite() {
        startActivity(new Intent(this, HelpInviteStart.class));
    }

    /**
     * Asks the service for the current list by sending message 20; nothing is read back here, the
     * list arrives later through onBroadcast. A missing messenger or a RemoteException leaves an
     * empty adapter in place of stale items.
     */
    private void requestRefresh ()    {
        try {
            Message msg = Message.obtain(null, 20);
            if (serviceLink.getMessenger() == null) {
                WLog.v("HelpRequest: cannot resume without service");
                rebuildAdapter();
            }
            else {
                serviceLink.getMessenger().send(msg);
            }
        }
        catch (android.os.RemoteException e) {
            WLog.v("HelpRequest: link dead", e);
            rebuildAdapter();
        }
    }

    @Override
    protected void onDestroy() {
        serviceLink.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The parent is cast to Host, so this activity must run embedded in a Host; a key the
        // parent treats as the menu key is consumed on key down and handled on key up.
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
        // The flag is reset on every resume; polling restarts only once a later list or status
        // broadcast marks an invite active again.
        hasActiveInvite = false;
        serviceLink.registerReceiver();
    }

    @Override
    protected void onPause() {
        serviceLink.unregisterReceiver();
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Replaces the list adapter with a new, empty HelpRequestAdapter, dropping every shown item;
     * used as the fallback whenever the service can't be reached and on disconnect.
     */
    final void rebuildAdapter() {
        HelpRequestAdapter adapter = new HelpRequestAdapter(this, this);
        listView.setAdapter( adapter );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result delivered to this activity triggers a fresh list request before the default
        // handling.
        requestRefresh();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onConnected() {
        requestRefresh();
    }

    @Override
    public final void onBroadcast(String action, final Bundle extras) {

        if (action.equals("com.prileza.host.ACTION_HELPREQUEST_LIST")) { //When help request list received

            emptyView.setText(R.string.emptry_help_request);
            // A new adapter is built for each list broadcast, so items from the previous list are
            // discarded instead of merged.
            final HelpRequestAdapter adapter = new HelpRequestAdapter( this, this );
            listView.setAdapter( adapter );
            hasActiveInvite = false;

            // A null array leaves the fresh adapter empty, and the empty view then shows the
            // empty-request message.
            Parcelable[] selectedArr = extras.getParcelableArray ("helpRequestList");
            if (selectedArr != null) {
                boolean selectedFound = false;
                int selectedPos = 0;
                int count = selectedArr.length;
                for (int i = 0; i < count; i++) {
                    // Each element must be an HrqStatusItem; items unparcelled this way start
                    // active.
                    HrqStatusItem item = (HrqStatusItem) selectedArr[i];
                    adapter.add(item);
                    // selectedPos ends at the last non-invite item with a nonzero status. Example:
                    // non-invite statuses [0, 3, 0, 5] give selectedPos 3, and deselectOthers then
                    // makes items 0, 1 and 2 inactive, including item 1 despite its status 3.
                    if ((item.getStatus() != 0) && !item.isInvite()) {
                        selectedFound = true;
                        selectedPos = i;
                    }
                    // Any nonzero status on an invite counts as active here, while the status
                    // branch below accepts only 2.
                    if ((item.getStatus() != 0) && item.isInvite()) {
                        hasActiveInvite = true;
                    }
                }

                if (selectedFound) {
                    deselectOthers(selectedPos, adapter);
                }
            }
            // Called after hasActiveInvite is recomputed, so polling starts or stops to match the
            // new list.
            scheduleRefresh();
        }
        else if (action.equals( "com.prileza.host.ACTION_HELPREQUEST_STATUS")) { //When help request status changed

            final int index;
            final int status;
            final HelpRequestAdapter adapter;
            final HrqStatusItem item;
            final int minsRemaining;
            final int loginsRemaining;

            // A missing index or newStatus reads as 0, while missing minute and login counts read
            // as -1, which getStatusText treats as no countdown.
            index = extras.getInt("index");
            status = extras.getInt("newStatus");
            minsRemaining = extras.getInt("minsRemaining", -1);
            loginsRemaining = extras.getInt("loginsRemaining", -1);
            // The adapter is set by a failed bind in onCreate or by the first list broadcast; before
            // that, or outside its current item count, the index is invalid.
            adapter = (HelpRequestAdapter) listView.getAdapter();

            // Check if range of changes are valid
            if ((adapter == null) || (index < 0) || (index >= adapter.getCount())) {
                // Status event for not supported item
                WLog.w("HelpRequest: Status is invalid");
            }
            else {
                item = (HrqStatusItem) adapter.getItem(index);
                item.setStatus(status);
                // For an invite, status 2 sets hasActiveInvite and any other status clears it; the
                // remaining minutes and logins are then updated from the extras.
                if (item.isInvite()){
                    boolean hadActiveInvite = hasActiveInvite;
                    if (status == 2){
                        hasActiveInvite = true;
                    } else {
                        hasActiveInvite = false;
                    }
                    item.setMinsRemaining(minsRemaining);
                    item.setLoginsRemaining(loginsRemaining);
                    // Polling is started only on the false-to-true change, so a stream of status 2
                    // updates doesn't keep resetting the 30-second timer.
                    if (!hadActiveInvite && hasActiveInvite){
                        scheduleRefresh();
                    }
                } else if (status == 0){
                    for (int i = 0; i < adapter.getCount(); i++){
                        HelpRequest.HrqStatusItem hrq = (HelpRequest.HrqStatusItem) adapter.getItem(i);
                        hrq.setActive(true);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // Any other status on a request item makes it the selected one by marking the
                    // other request items inactive.
                    deselectOthers(index, adapter);
                }
                adapter.notifyDataSetChanged();
            }
        }
        else if (action.equals( "com.prileza.host.ACTION_HELPREQUEST_PROPERTIES")) { // show provider's properties

            // Copies six extras into the settings screen's intent; a missing string extra is
            // passed on as null and a missing int as 0.
            Intent settingsIntent = new Intent(this, HRQSettings.class);

            settingsIntent.putExtra("com.prileza.host.Name",            extras.getString ("com.prileza.host.Name"));
            settingsIntent.putExtra("com.prileza.host.HelpServiceName", extras.getString ("com.prileza.host.HelpServiceName"));
            settingsIntent.putExtra("com.prileza.host.Index",           extras.getInt    ("com.prileza.host.Index"));
            settingsIntent.putExtra("com.prileza.host.ProviderAddress", extras.getString ("com.prileza.host.ProviderAddress"));
            settingsIntent.putExtra("com.prileza.host.HelpRequestType", extras.getInt    ("com.prileza.host.HelpRequestType"));
            settingsIntent.putExtra("com.prileza.host.description",     extras.getString ("com.prileza.host.description"));

            startActivity(settingsIntent);

        } else if (action.equals( "com.prileza.host.ACTION_HELP_INVITE_PROPERTIES")) { // show invite's properties

            Intent inviteIntent = new Intent(this, HelpInviteSettings.class);

            // Missing invite settings fall back to 0 logins and false for both switches.
            inviteIntent.putExtra("MAX_LOGINS", extras.getInt("MAX_LOGINS", 0));
            inviteIntent.putExtra("DISCONNECT_GUESTS", extras.getBoolean("DISCONNECT_GUESTS", false));
            inviteIntent.putExtra("STOP_HOST", extras.getBoolean("STOP_HOST", false));

            startActivity(inviteIntent);

        } else if (action.equals( "com.prileza.host.ACTION_HELPREQUEST_CLEAR")){
            // The stopped message is shown unless isConnected_extra is true, in which case the
            // connecting message replaces it.
            emptyView.setText(R.string.help_request_stopped);
            if ( extras.containsKey("isConnected_extra") && extras.getBoolean("isConnected_extra") ){
                emptyView.setText(R.string.connecting_for_help_request);
            }
            // With hasActiveInvite cleared, the scheduleRefresh call below only cancels a pending
            // refreshTask and sends nothing.
            hasActiveInvite = false;
            rebuildAdapter();
            scheduleRefresh();
        }
    }

    @Override
    public final IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prileza.host.ACTION_HELPREQUEST_LIST");
        filter.addAction("com.prileza.host.ACTION_HELPREQUEST_STATUS");
        filter.addAction("com.prileza.host.ACTION_HELPREQUEST_PROPERTIES");
        filter.addAction("com.prileza.host.ACTION_HELP_INVITE_PROPERTIES");
        filter.addAction("com.prileza.host.ACTION_HELPREQUEST_CLEAR");
        return filter;
    }

    @Override
    public final void onDisconnected() {
        rebuildAdapter();
    }

    /**
     * Cancels any pending refreshTask, then, only when a messenger exists and an invite is active,
     * sends message 26 and posts refreshTask again after 30000 ms. Otherwise the call leaves no
     * post of its own pending.
     */
    final void scheduleRefresh() {
        handler.removeCallbacks( refreshTask );
        if (serviceLink.getMessenger() != null && hasActiveInvite){
            try {
                Message msg = Message.obtain(null, 26);
                serviceLink.getMessenger().send(msg);
            }
            catch (android.os.RemoteException e) {
                WLog.v("HelpRequest: link dead", e);
                rebuildAdapter();
            }
           // Posted even after a RemoteException, so a later run can retry while hasActiveInvite
           // is still true.
           handler.postDelayed(refreshTask,  30000L);
        }
    }

    /**
     * One row of the help request list, sent between processes as a Parcelable. An item is either
     * an invite, made by the four-argument constructor, or a plain request, made by the name-only
     * constructor; the invite flag picks the label table, the icon and how the activity treats
     * status changes.
     */
    public static class HrqStatusItem implements Parcelable
    {
        /**
         * Used as an index into statusLabels or inviteStatusLabels; a value outside the chosen
         * table's range gives the invalid-status text.
         */
        int status;
        private String name;
        private boolean invite;
        /**
         * Not written to the parcel; every constructor sets it true and it changes only through
         * setActive. It affects only the icon of request items.
         */
        private boolean active;
        private int minsRemaining;
        private int loginsRemaining;
        /**
         * Eight labels, so request statuses 0 to 7 are valid; status 0 maps to the idle label.
         */
        private static final int[] statusLabels =
        {
            R.string.helprequest_status_idle,
            R.string.helprequest_status_opening,
            R.string.helprequest_status_connecting,
            R.string.helprequest_status_connected,
            R.string.helprequest_status_connected_ok,
            R.string.helprequest_status_registered,
            R.string.helprequest_status_controlled,
            R.string.helprequest_status_disconnecting
        };

        /**
         * Three labels, so invite statuses 0 to 2 are valid; 2 maps to the active label.
         */
        private static final int[] inviteStatusLabels =
        {
            R.string.helprequest_invite_status_idle,
            R.string.helprequest_invite_status_progress,
            R.string.helprequest_invite_status_active
        };

        public HrqStatusItem(String name, int status, int minsRemaining, int loginsRemaining)
        {
            this.name = name;
            this.status = status;
            this.invite = true;
            this.minsRemaining = minsRemaining;
            this.loginsRemaining = loginsRemaining;
            this.active = true;
        }

        /**
         * Builds a request item with status 0 and -1 for both counts; getStatusText ignores the
         * counts for requests.
         */
        public HrqStatusItem(String name)
        {
            this.name = name;
            this.status = 0;
            this.invite = false;
            this.minsRemaining = -1;
            this.loginsRemaining = -1;
            this.active = true;
        }

        /**
         * Reads fields in the exact order writeToParcel writes them: name, status, invite byte,
         * minutes, logins; changing one order without the other corrupts every later field. active
         * is not in the parcel and starts true.
         */
        public HrqStatusItem(Parcel p)
        {
            this.name = p.readString();
            this.status = p.readInt();
            this.invite = (p.readByte() != 0);
            this.minsRemaining = p.readInt();
            this.loginsRemaining = p.readInt();
            this.active = true;
        }

        public final String getName()
        {
            return this.name;
        }

        /**
         * Example: an invite with status 2, 15 minutes and 0 logins left gives the formatted
         * active text with the no-logins line appended on a new line; with status 2 but minutes 0
         * or -1 it falls back to the plain active label. A request with status 5 gives the
         * registered label, and status 8 or -1 gives the invalid text.
         */
        public final String getStatusText(final Context ctx)
        {
            if (this.invite)
            {
                String statusText;
                if (this.minsRemaining > 0 && this.status == 2) {
                    statusText = ctx.getString(R.string.helprequest_invite_status_active_fmt, this.minsRemaining);
                    if (this.loginsRemaining == 0) {
                        statusText += "\n" + ctx.getString(R.string.helprequest_invite_no_logins_left);
                    }
                } else
                    statusText = (this.status >= 0 && this.status < inviteStatusLabels.length) ? ctx.getString(inviteStatusLabels[this.status])
                                                                                               : ctx.getString(R.string.helprequest_status_invalid);
                return statusText;
            }
            else {
                return (this.status >= 0 && this.status < statusLabels.length) ? ctx.getString(statusLabels[this.status])
                                                                               : ctx.getString(R.string.helprequest_status_invalid);
            }
        }

        public final void setActive (boolean active){
            this.active = active;
        }

        public final void setStatus (int status){
            this.status = status;
        }

        public final void setMinsRemaining (int mins){
            this.minsRemaining = mins;
        }

        public final boolean isActive (){
            return this.active;
        }

        public final void setLoginsRemaining (int logins){
            this.loginsRemaining = logins;
        }

        public final boolean isInvite(){
            return this.invite;
        }

        public final int getStatus (){
            return this.status;
        }

        /**
         * Invites always get the invite icon; only request items reflect the active flag.
         */
        public final int getIconResId()
        {
            if (this.invite)
            {
                return R.drawable.ic_help_invite;
            }
            else
            {
                return this.active ? R.drawable.ic_hrq_active : R.drawable.ic_hrq_inactive;
            }
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Write order must match the Parcel constructor; active is not written, so it comes back
         * as true on the receiving side.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.name);
            dest.writeInt(this.status);
            dest.writeByte( (byte) (this.invite ? 1 : 0) );
            dest.writeInt(this.minsRemaining);
            dest.writeInt(this.loginsRemaining);
        }

        /**
         * Android unmarshals this class through the public static CREATOR field, for example when
         * onBroadcast reads the list with getParcelableArray.
         */
        public static final Parcelable.Creator CREATOR = new HelpRequestStatusItemCreator();
    }
}
