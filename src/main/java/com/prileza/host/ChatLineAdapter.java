/*
 * Renders chat lines as rows of the chat list. Each row shows the sender, the message text, and
 * the line's time as a numeric date above a clock time. A row is inflated from the chatline layout
 * only when the list offers no view to reuse. The adapter starts with no items; the send listener
 * adds outgoing lines to it.
 */
package com.prileza.host;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.netop.host.v10.R;

import java.sql.Timestamp;

final class ChatLineAdapter extends ArrayAdapter<Chat.Line> {
    final Chat chat;
    private final LayoutInflater inflater;
    private Display display;

    public ChatLineAdapter(Chat chat, Context context) {
        super(context, 0);
        this.chat = chat;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.display = chat.getWindowManager().getDefaultDisplay();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Passing false leaves the inflated row unattached, so the list can attach it itself.
            view = this.inflater.inflate(R.layout.chatline, parent, false);
        } else {
            view = convertView;
        }
        Chat.Line line = getItem(position);
        ((TextView) view.findViewById(R.id.chatLineAuthor)).setText(line.sender);
        TextView messageView = (TextView) view.findViewById(R.id.chatLineMessage);
        TextView timeView = (TextView) view.findViewById(R.id.chatLineTime);
        String datePart = DateUtils.formatDateTime(getContext(), line.timeMillis, DateUtils.FORMAT_NUMERIC_DATE);
        Timestamp timestamp = new Timestamp(line.timeMillis);
        // Hours are unpadded 24-hour values and minutes and seconds are padded to two digits, for
        // example "9:05:07" under the date. The Timestamp getters read the time in the default
        // time zone.
        timeView.setText(new StringBuilder().append(datePart).append("\n").append(String.format("%d:%02d:%02d", Integer.valueOf(timestamp.getHours()), Integer.valueOf(timestamp.getMinutes()), Integer.valueOf(timestamp.getSeconds()))).toString());
        messageView.setText(line.text);
        return view;
    }
}
