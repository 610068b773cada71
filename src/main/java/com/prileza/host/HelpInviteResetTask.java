package com.prileza.host;

/**
 * Returns the help-invite screen to its idle state once the delay after a host start has passed.
 */
final class HelpInviteResetTask implements Runnable
{
    final HelpInviteStart activity;

    HelpInviteResetTask(final HelpInviteStart activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The static helper takes the screen, so the reset acts on the screen given at
        // construction.
        HelpInviteStart.resetInviteView(this.activity);
    }
}
