/*
 * Button handler on the help invite start screen that opens the Host activity. It acts only for
 * the start-host button; clicks from any other view that shares this listener do nothing.
 */
package com.prileza.host;

import android.content.Intent;
import android.view.View;

import com.netop.host.v10.R;

final class HelpInviteStartHostListener implements View.OnClickListener
{
    final HelpInviteStart helpInviteStart;
    
    HelpInviteStartHostListener(final HelpInviteStart helpInviteStart) {
        this.helpInviteStart = helpInviteStart;
    }
    
    @Override
    public final void onClick(final View view) {
        if (view.getId() == R.id.btnStartHost) {
            final Intent intent = new Intent(this.helpInviteStart, Host.class);
            this.helpInviteStart.startActivity(intent);
        }
    }
}
