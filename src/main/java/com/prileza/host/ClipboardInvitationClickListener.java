package com.prileza.host;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

/**
 * Copies the invitation link to the clipboard.
 */
final class ClipboardInvitationClickListener implements View.OnClickListener
{
    final HelpInviteStart activity;

    ClipboardInvitationClickListener(final HelpInviteStart activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is null, and the link is read at click time, so the copy always holds the
        // screen's current link.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, this.activity.link));
    }
}
