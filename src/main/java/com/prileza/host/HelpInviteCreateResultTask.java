package com.prileza.host;

/**
 * Passes the engine's help invite link result: the link, the result code, the minutes and logins left.
 */
final class HelpInviteCreateResultTask implements Runnable {
    final HostService service;
    final String link;
    final int result;
    final int minutes;
    final int logins;

    /**
     * Both counts are ints in the same order as onInviteLinkChanged, so swapping minutes and
     * logins would compile unnoticed.
     */
    HelpInviteCreateResultTask(HostService service, String link, int result, int minutes, int logins) {
        this.service = service;
        this.link = link;
        this.result = result;
        this.minutes = minutes;
        this.logins = logins;
    }

    @Override
    public final void run() {
        // The four values are carried unchanged to helpRequestManager when the task runs.
        service.helpRequestManager.onInviteLinkChanged(link, result, minutes, logins);
    }
}
