/*
 * List adapter that renders history events. Each row shows a message derived from the event, the
 * event's text, a two-line timestamp and an icon chosen by event type.
 */
package com.prileza.host;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netop.host.v10.R;

import java.sql.Timestamp;

final class HistoryAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;

    public HistoryAdapter(Context context) {
        super(context, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row is reused; only a new row inflates the layout, and every field is set
        // again below.
        if (null == convertView) {
            convertView = this.inflater.inflate(R.layout.historyitem, parent, false);
        }
        final History.Event event = (History.Event) this.getItem(position);
        ((TextView) convertView.findViewById(R.id.historyType)).setText(event.getMessage(this.getContext()));
        ((TextView) convertView.findViewById(R.id.historyMessage)).setText(event.text);
        final TextView textView = (TextView) convertView.findViewById(R.id.historyTime);
        // The first line is the numeric date formatted for the device locale.
        final String datePart = DateUtils.formatDateTime(this.getContext(), event.timeMillis, DateUtils.FORMAT_NUMERIC_DATE);
        final Timestamp timestamp = new Timestamp(event.timeMillis);
        // The second line is local time on a 24-hour clock, with the hour unpadded and minutes and
        // seconds padded; 9:05 and 7 seconds shows as 9:05:07.
        textView.setText(datePart + "\n" + String.format("%d:%02d:%02d", timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds()));
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.historyImage);
        // Types share icons in pairs: 3 and 4 chat, 6 and 7 remote control, 8 and 9 file transfer,
        // 10 and 11 remote management. Any other type, including 0, shows the active icon.
        int imageResource = 0;
        switch (event.type) {
            default: {
                imageResource = R.drawable.ic_history_active;
                break;
            }
            case 1: {
                imageResource = R.drawable.ic_login;
                break;
            }
            case 2: {
                imageResource = R.drawable.ic_logout;
                break;
            }
            case 3:
            case 4: {
                imageResource = R.drawable.ic_chat;
                break;
            }
            case 5: {
                imageResource = R.drawable.ic_message;
                break;
            }
            case 6:
            case 7: {
                imageResource = R.drawable.ic_remote_control;
                break;
            }
            case 8:
            case 9: {
                imageResource = R.drawable.ic_file_transfer;
                break;
            }
            case 10:
            case 11: {
                imageResource = R.drawable.ic_remote_management;
                break;
            }
        }
        imageView.setImageResource(imageResource);
        return convertView;
    }
}
