/*
 * Fills a list view with MessageRecord items, showing each one's text and a time stamp made of the
 * localized date plus the time of day.
 */
package com.prileza.host;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.netop.host.v10.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

final class MessageAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;

    public MessageAdapter(Context context) {
        super(context, 0);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Only a null convertView inflates a new row, which is
        // not attached to the parent here because the list attaches it.
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.messageitem, parent, false);
        // Items must be MessageRecord objects: the raw adapter accepts any type, and any other
        // type fails here with ClassCastException.
        MessageRecord message = (MessageRecord) getItem(position);

        TextView timeView = (TextView) convertView.findViewById(R.id.timeStamp);

        long millis = message.getTimestamp();
        // The date part, with the year. The time is added by hand below.
        String timeString = DateUtils.formatDateTime(getContext(), millis, DateUtils.FORMAT_SHOW_YEAR);
        // The calendar uses the default time zone and locale.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        // The time as H:MM:SS, for example 9:05:07.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // The hour is not padded, so the result can read 9:05:07 or 21:05:07; minutes and seconds
        // always have two digits.
        timeString = timeString + ", " + String.format("%d:%02d:%02d", hour, minute, second);
        timeView.setText(timeString);

        TextView textView = (TextView) convertView.findViewById(R.id.messageText);

        textView.setText(message.getText());
        return convertView;
    }
}
