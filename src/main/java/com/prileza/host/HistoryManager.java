/*
 * Holds the host's history events, newest first, and a cache of labels by id, and broadcasts
 * changes. Each new event is stamped with the current time and sent on its own. Clearing the
 * history or a resend request sends the whole list, capped at the history limit.
 */
package com.prileza.host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.netop.host.v10.R;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public final class HistoryManager {
    private Context context;
    private HashMap labels;
    private List events;

    public HistoryManager(Context context) {
        super();
        // Vector synchronizes each single call.
        events = new Vector();
        // Keys are long ids boxed to Long, so lookups must pass long values; an int would box to
        // Integer and miss.
        labels = new HashMap();
        this.context = context;
    }

    private void broadcastAllEvents() {
        Intent intent = new Intent("com.prileza.host.ACTION_HISTORY_ALL_EVENTS");
        Bundle localBundle = new Bundle();
        // The copy is capped again here even though addEvent already trims the list.
        int eventCount = Math.min(History.HISTORY_LIMIT, events.size());
        History.Event[] localEvents = new History.Event[eventCount];
        for (int i = 0; i < eventCount; ++i) {
            localEvents[i] = (History.Event) events.get(i);
        }
        localBundle.putParcelableArray("eventsHistory", localEvents);
        intent.putExtras(localBundle);
        context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
    }

    /**
     * Type 1 stores a label when none is cached, and type 2 removes the cached one. A cached label
     * always wins over the one passed in.
     */
    public String cacheLabel(long id, int type, String label) {
        // For example, type 1 for id 5 with label A stores A. A later type 2 call for id 5 returns
        // A and removes it.
        String cached = (String) labels.get(id);
        if (cached == null) {
            if (1 == type) {
                labels.put(id, label);
            }
        } else {
            if (2 == type) {
                labels.remove(id);
            }
            label = cached;
        }
        return label;
    }

    public void clearHistory() {
        events.clear();
        // The toast is shown from this context, so the call needs a thread with a Looper.
        Toast.makeText(context, context.getString(R.string.history_cleared), Toast.LENGTH_SHORT).show();
        broadcastAllEvents();
    }

    public void addEvent(History.Event event) {
        // Inserting at index 0 keeps the newest event first.
        events.add(0, event);
        if (events.size() >= History.HISTORY_LIMIT) {
            // Drops the oldest events beyond 300 from the list itself.
            events.subList(History.HISTORY_LIMIT, events.size()).clear();
        }
        // The time is set after the event is stored and overwrites any value the caller set.
        event.timeMillis = System.currentTimeMillis();
        Intent intent = new Intent("com.prileza.host.ACTION_HISTORY_NEW_EVENT");
        Bundle pack = new Bundle();
        pack.putParcelable("event", event);
        intent.putExtras(pack);
        context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
    }

    public void resendHistory() {
        broadcastAllEvents();
    }
}
