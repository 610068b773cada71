/*
 * Keeps the host-side state of help requests and the help invite link, and publishes each change
 * as a broadcast that requires the dynamic-broadcasts permission. Callers feed it service status
 * changes, request status changes, domain entries and passivity profiles. It stores these in
 * fields and rebuilds the lists that screens receive. When invites are enabled, an invite item
 * takes list position 0, so indices passed between the list and AppHost are shifted by one in each
 * direction. A start requested while the service status is 0 is held until the status reaches 3,
 * and then the invite start screen opens.
 */
package com.prileza.host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netop.host.v10.R;
import com.prileza.host.passivity.ProfileEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class HelpRequestManager {
    private Context context;
    private boolean enabled;
    /**
     * Position of the last request-status broadcast; broadcastHelpRequestList gives newStatus to
     * the item at this list position.
     */
    private int index;
    /**
     * Current invite link; empty when there is none.
     */
    private String link;
    /**
     * -1 means unknown, and broadcastRequestStatus leaves negative counts out of the bundle. The
     * same holds for minsRemaining below.
     */
    private int loginsRemaining;
    private int minsRemaining;
    private int newStatus;
    /**
     * Set by markPendingStart and consumed when the service status reaches 3.
     */
    private boolean pendingStart;
    private ArrayList passivityItems;
    /**
     * Last value from onServiceStatusChanged. Status 3 or 4 lets the request list be sent, 0
     * resets the invite state, and 4097 or above clears the domain entries.
     */
    private int serviceStatus;
    /**
     * Invite state: 0 for none, 1 after createHelpInviteLink returns 0, and 2 once a non-empty
     * link arrives.
     */
    private int status;
    /**
     * DomainEntry objects keyed by their key; adding the same key again replaces the entry.
     */
    private HashMap entries;

    public HelpRequestManager(Context context) {
        newStatus = 0;
        index = 0;
        serviceStatus = 0;
        enabled = false;
        link = "";
        status = 0;
        minsRemaining = -1;
        loginsRemaining = -1;
        pendingStart = false;
        this.context = context;
        entries = new HashMap();
        passivityItems = new ArrayList();
    }

    // The invite item takes the first list slot when enabled.
    private int adjustIndex(int listIndex) {
        // With invites enabled, list position 2 maps to host index 1; with invites disabled the
        // value passes through unchanged.
        return enabled ? listIndex - 1 : listIndex;
    }

    /**
     * Builds a list of distinct domains from domain entries in state 3 with no error, then from
     * passive profiles the server has enabled with no error.
     */
    private ArrayList collectDomains() {
        ArrayList domains = new ArrayList();
        // HashMap iteration order is unspecified, so the order of domains does not follow
        // insertion order.
        for (DomainEntry entry : (Collection<DomainEntry>) entries.values()) {
            if (entry.state == 3 && entry.error == 0 && !domains.contains(entry.domain)) {
                domains.add(entry.domain);
            }
        }
        for (ProfileEntry profile : (ArrayList<ProfileEntry>) passivityItems) {
            // "disabled" holds whether the server has the host enabled.
            if (profile.error == 0 && profile.disabled && !domains.contains(profile.domain)) {
                domains.add(profile.domain);
            }
        }
        return domains;
    }

    private void broadcastDomains() {
        // Nothing is sent while invites are disabled.
        if (enabled) {
            Bundle params = new Bundle();
            params.putStringArrayList("domains", collectDomains());
            Intent intent = new Intent("com.prileza.host.ACTION_HELP_INVITE_DOMAINS");
            intent.putExtras(params);
            context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
        }
    }

    /**
     * Sends the link, the result and the invite status, then sends the domain list again so
     * receivers get both.
     */
    private void broadcastInviteLink(int result) {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("link", link);
            params.putInt("result", result);
            params.putInt("status", status);
            Intent intent = new Intent("com.prileza.host.ACTION_HELP_INVITE_LINK");
            intent.putExtras(params);
            context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
            broadcastDomains();
        }
    }

    /**
     * Stores the index and status so a later list rebuild shows the same status on that row.
     * Negative counts are left out, so a receiver sees an absent key rather than -1.
     */
    private void broadcastRequestStatus(int index, int requestStatus, int minsRemaining, int tries) {
        Bundle params = new Bundle();
        this.index = index;
        newStatus = requestStatus;
        params.putInt("index", this.index);
        params.putInt("newStatus", newStatus);
        if (0 <= minsRemaining) {
            params.putInt("minsRemaining", minsRemaining);
        }
        if (0 <= tries) {
            params.putInt("loginsRemaining", tries);
        }
        Intent intent = new Intent("com.prileza.host.ACTION_HELPREQUEST_STATUS");
        intent.putExtras(params);
        context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
    }

    private void broadcastServiceStatus() {
        Bundle params = new Bundle();
        params.putInt("serviceStatus", serviceStatus);
        Intent intent = new Intent("com.prileza.host.ACTION_HELP_INVITE_SERVICE_STATUS");
        intent.putExtras(params);
        context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
    }

    public void broadcastHelpRequestList(AppHost host) {
        int inviteOnly;
        // inviteOnly is 1 only when the service status is 4 and branding allows push
        // notifications; in that case only the invite item is listed.
        if (serviceStatus == 4 && Branding.allowsPushNotifications(context)) {
            inviteOnly = 1;
        } else {
            inviteOnly = 0;
        }
        // The list is cleared when it is not invite-only and the status is not 3. For example,
        // status 4 without push support sends CLEAR with isConnected true, while status 0 sends it
        // with false. The stored index and status are reset with it.
        if (inviteOnly <= 0 && serviceStatus != 3) {
            newStatus = 0;
            index = 0;
            Intent intent = new Intent("com.prileza.host.ACTION_HELPREQUEST_CLEAR");
            intent.putExtra("isConnected_extra", serviceStatus == 4);
            context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
        } else if (host != null) {
            Bundle localBundle = new Bundle();
            HelpRequest.HrqStatusItem inviteItem = null;
            if (enabled) {
                inviteItem = new HelpRequest.HrqStatusItem(context.getString(R.string.helprequest_invite_item), status, minsRemaining, loginsRemaining);
            }
            String[] list = {};
            // In invite-only mode the host's request names are not fetched, so the array holds
            // only the invite item.
            if (inviteOnly <= 0) {
                list = host.getHelpRequestList();
            }
            int count = list.length;
            if (inviteItem != null) {
                count++;
            }
            HelpRequest.HrqStatusItem[] helpRequestList = new HelpRequest.HrqStatusItem[count];
            int next = 0;
            if (inviteItem != null) {
                helpRequestList[next++] = inviteItem;
            }
            for (String name : list) {
                HelpRequest.HrqStatusItem item = new HelpRequest.HrqStatusItem(name);
                // next counts the invite item, so index is a list position. For example, with
                // invites enabled and index 2, the second host name gets newStatus.
                if (next == index) {
                    item.status = newStatus;
                }
                helpRequestList[next++] = item;
            }
            localBundle.putParcelableArray("helpRequestList", helpRequestList);
            Intent intent = new Intent("com.prileza.host.ACTION_HELPREQUEST_LIST");
            intent.putExtras(localBundle);
            context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
        }
    }


    public void onServiceStatusChanged(int newServiceStatus, AppHost host) {
        // The list is rebuilt with the new status first. After that, status 0 clears the invite
        // link fields, and then the service status broadcast goes out.
        serviceStatus = newServiceStatus;
        broadcastHelpRequestList(host);
        if (newServiceStatus == 0) {
            status = 0;
            link = "";
            minsRemaining = -1;
            loginsRemaining = -1;
        }
        broadcastServiceStatus();
        // Status 0, or 4097 and above, drops every domain entry and broadcasts the resulting list.
        if (4097 <= newServiceStatus || newServiceStatus == 0) {
            entries.clear();
            broadcastDomains();
        }
        // A start deferred by markPendingStart runs when the status reaches 3. The flag is cleared
        // first, so the screen opens once per request.
        if (newServiceStatus == 3 && pendingStart) {
            pendingStart = false;
            Intent intent = new Intent(context, HelpInviteStart.class);
            // NEW_TASK lets the activity start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void setPassivityItems(ArrayList passivityItems) {
        // The caller's list is kept by reference, and the domain broadcast runs at once.
        this.passivityItems = passivityItems;
        broadcastDomains();
    }

    public void markPendingStart() {
        // Only recorded while the service status is 0; at any other status the call does nothing.
        if (serviceStatus == 0) {
            pendingStart = true;
        }
    }

    public void broadcastHelpRequestProperties(int index, AppHost host) {
        if (host != null) {
            Bundle params = new Bundle();
            // The list position becomes a host index before every lookup. For example, with
            // invites enabled, row 1 reads host request 0.
            int hostIndex = adjustIndex(index);
            params.putString("com.prileza.host.Name", host.hrqGetName(hostIndex));
            params.putString("com.prileza.host.HelpServiceName", host.hrqGetHelpServiceName(hostIndex));
            params.putInt("com.prileza.host.Index", hostIndex);
            params.putString("com.prileza.host.ProviderAddress", host.hrqGetProviderAddress(hostIndex));
            params.putInt("com.prileza.host.ProviderPort", host.hrqGetProviderPort(hostIndex));
            params.putInt("com.prileza.host.HelpRequestType", host.hrqGetType(hostIndex));
            params.putString("com.prileza.host.description", host.hrqGetDescription(hostIndex));
            Intent intent = new Intent("com.prileza.host.ACTION_HELPREQUEST_PROPERTIES");
            intent.putExtras(params);
            context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
        }
    }

    public void broadcastInviteProperties(AppHost host) {
        if (host != null) {
            AppHost.HelpInviteProperties props = host.getHelpInviteSettings();
            Bundle params = new Bundle();
            params.putInt("MAX_LOGINS", props.maxLogins);
            params.putBoolean("DISCONNECT_GUESTS", props.disconnectGuests);
            params.putBoolean("STOP_HOST", props.stopHost);
            Intent localIntent = new Intent("com.prileza.host.ACTION_HELP_INVITE_PROPERTIES");
            localIntent.putExtras(params);
            context.sendBroadcast(localIntent, "com.netop.host.DYNAMIC_BROADCASTS");
        }
    }

    public boolean isPendingStart() {
        return pendingStart;
    }

    public void refreshState() {
        broadcastServiceStatus();
        // Sends result 0 along with the current link state.
        broadcastInviteLink(0);
    }

    public void refreshEnabled() {
        // Reads again whether invites are allowed and clears any link state, without broadcasting.
        enabled = Branding.allowsPushNotifications(context);
        status = 0;
        link = "";
        minsRemaining = -1;
        loginsRemaining = -1;
    }

    public void onRequestStatusChanged(int index, int status) {
        String.format("HelpRequest: Help request status change: appIndex %d, status %d", index, status);
        // The reverse of adjustIndex: with the invite item shown, host index 0 becomes list
        // position 1.
        int reqIndex = !enabled ? index : index + 1;
        broadcastRequestStatus(reqIndex, status, -1, -1);
    }

    public void addEntry(String key, String name, String domain) {
        // A new entry has state 0 and error 0, so it counts as a domain only after updateEntry
        // sets state 3.
        entries.put(key, new DomainEntry(key, name, domain));
        broadcastDomains();
    }

    public void updateEntry(String key, int state, int error) {
        // Unknown keys are ignored and cause no broadcast.
        if (entries.containsKey(key)) {
            DomainEntry entry = (DomainEntry) entries.get(key);
            entry.error = error;
            entry.state = state;
            broadcastDomains();
        }
    }

    public void requestHelp(AppHost appHost, int index) {
        if (appHost != null) {
            appHost.requestHelp(adjustIndex(index));
        }
    }

    public void createInviteLink(AppHost appHost, Bundle params) {
        if (appHost != null) {
            // A missing validity defaults to 10 and a missing role to 0. A return of 0 sets status
            // 1; any other return sets status 0.
            if (appHost.createHelpInviteLink(params.getInt("validity", 10), params.getString("roleName"), params.getLong("role", 0), params.getString("domain")) == 0) {
                status = 1;
            } else {
                status = 0;
            }
            // Any earlier link and counts are discarded before the broadcast.
            link = "";
            minsRemaining = -1;
            loginsRemaining = -1;
            broadcastInviteLink(0);
        }
    }

    public void onInviteLinkChanged(String newLink, int result, int linkMins, int tries) {
        // Ignored while invites are disabled.
        if (enabled) {
            if (TextUtils.isEmpty(newLink)) {
                status = 0;
            } else {
                status = 2;
            }
            link = newLink;
            minsRemaining = linkMins;
            loginsRemaining = tries;
            broadcastInviteLink(result);
            // The invite item sits at list position 0, so its update uses index 0 and carries the
            // remaining minutes and logins. This also sets the stored index to 0.
            broadcastRequestStatus(0, status, minsRemaining, loginsRemaining);
        }
    }

    /**
     * A myCloud domain the host is connected to; state 3 with no error makes it usable for invites.
     */
    private static final class DomainEntry {
        String key;
        String name;
        String domain;
        /**
         * Set only by updateEntry; state and error both start at 0.
         */
        int state;
        int error;

        DomainEntry(String key, String name, String domain) {
            this.key = key;
            this.name = name;
            this.domain = domain;
        }
    }

    public void cancelInviteLink(AppHost appHost) {
        if (appHost != null) {
            // The local state is reset after this call without looking at any result from it.
            appHost.cancelHelpInviteLink();
            status = 0;
            link = "";
            minsRemaining = -1;
            loginsRemaining = -1;
            broadcastInviteLink(0);
        }
    }

}
