/*
 * Runnable whose run calls scheduleRefresh on the HelpRequest it was given.
 */
package com.prileza.host;

final class HelpRequestRefreshTask implements Runnable
{
    final HelpRequest helpRequest;

    HelpRequestRefreshTask(final HelpRequest helpRequest) {
        this.helpRequest = helpRequest;
    }
    
    @Override
    public final void run() {
        this.helpRequest.scheduleRefresh();
    }
}
