package com.prileza.host;

import android.content.Intent;
import android.view.View;

/**
 * Offers the invitation link as plain text to the apps that can send it.
 */
final class ShareInvitationClickListener implements View.OnClickListener
{
    final HelpInviteStart activity;

    ShareInvitationClickListener(final HelpInviteStart activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, this.activity.link);
        // A null title keeps the chooser's default. The chooser appears even when a default app
        // for plain text is set.
        this.activity.startActivity(Intent.createChooser(intent, null));
    }
}
