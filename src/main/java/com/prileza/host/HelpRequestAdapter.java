/*
 * List adapter that renders each help request row: name, status text, icon, and a settings button.
 * The button's click handler depends on the kind of row. The invite row gets one that sends
 * invite-settings messages, and other rows get one that sends help-request-settings messages. Both
 * send through the owning HelpRequest's service link.
 */
package com.prileza.host;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netop.host.v10.R;

final class HelpRequestAdapter extends ArrayAdapter {
    final HelpRequest helpRequest;

    private final LayoutInflater inflater;

    public HelpRequestAdapter(HelpRequest helpRequest, Context context) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0);
        this.helpRequest = helpRequest;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only a new row inflates the layout. Every field below is
        // set on each call, so values from the row's earlier item do not stay on screen.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.hrqitem, parent, false);
        }
        HelpRequest.HrqStatusItem hrqItem = (HelpRequest.HrqStatusItem) getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.id.hrqName);
        textView.setText(hrqItem.getName());

        TextView statusTextView = (TextView) convertView.findViewById(R.id.hrqStatus);
        statusTextView.setText(hrqItem.getStatusText(getContext()));

        ImageView img = (ImageView) convertView.findViewById(R.id.hrqIcon);
        img.setImageResource(hrqItem.getIconResId());

        // A new listener is attached on each call because a recycled row may still hold a listener
        // bound to another position.
        View.OnClickListener buttonListener;
        if (hrqItem.isInvite()) {
            buttonListener = new InviteSettingsClickListener(this, position);
        } else {
            buttonListener = new HelpRequestSettingsClickListener(this, hrqItem, position);
        }
        convertView.findViewById(R.id.config_button).setOnClickListener(buttonListener);

        return convertView;
    }
}
