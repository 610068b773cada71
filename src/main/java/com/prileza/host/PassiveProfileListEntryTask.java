package com.prileza.host;

/**
 * Adds one passive profile from the engine's list, in ServerProfile's order (name, user, domain, password, url, polling).
 */
final class PassiveProfileListEntryTask implements Runnable {
    final HostService service;
    final String companyID;
    final String userID;
    final String displayName;
    final String password;
    final String gatewayURL;
    final int hostState;

    PassiveProfileListEntryTask(HostService service, String companyID, String userID, String displayName, String password, String gatewayURL, int hostState) {
        this.service = service;
        this.companyID = companyID;
        this.userID = userID;
        this.displayName = displayName;
        this.password = password;
        this.gatewayURL = gatewayURL;
        this.hostState = hostState;
    }

    @Override
    public final void run() {
        // addProfile takes the display name first and the company ID third, unlike the
        // constructor, following ServerProfile's order.
        service.passivityManager.addProfile(displayName, userID, companyID, password, gatewayURL, hostState);
    }
}
