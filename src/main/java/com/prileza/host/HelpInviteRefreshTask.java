/*
 * A Runnable that calls scheduleLinkRefresh on the HelpInviteStart activity it holds.
 */
package com.prileza.host;

final class HelpInviteRefreshTask implements Runnable {
    final HelpInviteStart activity;

    HelpInviteRefreshTask(HelpInviteStart helpInviteStart) {
        this.activity = helpInviteStart;
    }

    @Override
    public final void run() {
        this.activity.scheduleLinkRefresh();
    }
}
