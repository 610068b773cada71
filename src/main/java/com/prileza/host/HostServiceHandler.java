package com.prileza.host;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.prileza.utils.common.WLog;

/**
 * Runs the commands that the screens, the engine callbacks and the service itself send to the
 * HostService messenger, on the service's main thread.
 */
final class HostServiceHandler extends Handler {
    final HostService service;

    HostServiceHandler(HostService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        HostService s = this.service;
        Bundle data;

        // Command numbers must match what the senders use; a number changed on one side only falls
        // to default and is logged.
        switch (msg.what) {
            case 1:
                // The same start as message 2, without marking a pending help invite.
                s.startHost(false);
                break;
            case 2:
                // A help invite asks for the host to be started first.
                s.helpRequestManager.markPendingStart();
                s.startHost(false);
                break;
            case 3:
                s.doStop(false);
                break;
            case 4:
                // Host is showing: results kept while no screen was there are sent now.
                s.deviceAdminPrompt.enableLicenseDialog();
                break;
            case 5:
                s.applyState(msg.arg1, msg.getData());
                break;
            case 6:
                s.onScheduledClose(msg.arg1);
                break;
            case 7:
                s.doRestart();
                break;
            case 8:
                s.saveDtlLog();
                break;
            case 12:
                s.mainViewBroadcaster.sendAllBroadcasts();
                break;
            case 13:
                s.historyManager.resendHistory();
                break;
            case 14:
                s.chatNotifier.clearHistory();
                break;
            case 15:
                // Outgoing chat lines need an engine; without one they are dropped.
                if (s.appHost != null) {
                    s.chatNotifier.forwardOutgoingMessage(msg, s.appHost);
                }
                break;
            case 16:
                s.chatNotifier.broadcastHistory();
                break;
            case 17:
                s.chatNotifier.resumeChatNotifications();
                break;
            case 18:
                if (s.appHost != null) {
                    s.appHost.endChat();
                }
                // The chat state is reset even when there is no engine.
                s.chatNotifier.resetChatState();
                break;
            case 20:
                // appHost may be null in these calls; it is passed on as is.
                s.helpRequestManager.broadcastHelpRequestList(s.appHost);
                break;
            case 21:
                s.helpRequestManager.requestHelp(s.appHost, msg.arg1);
                break;
            case 22:
                s.helpRequestManager.broadcastHelpRequestProperties(msg.arg1, s.appHost);
                break;
            case 23:
                data = msg.getData();
                if (s.appHost != null) {
                    s.appHost.setHelpRequestSettings(msg.arg1,
                            data.getString("com.prileza.host.HelpServiceName"),
                            data.getString("com.prileza.host.ProviderAddress"),
                            data.getInt("com.prileza.host.HelpRequestType"),
                            data.getString("com.prileza.host.description"));
                }
                break;
            case 24:
                s.helpRequestManager.createInviteLink(s.appHost, msg.getData());
                break;
            case 25:
                s.helpRequestManager.cancelInviteLink(s.appHost);
                break;
            case 26:
                // The engine answers the poll through onHelpRequestStatus and
                // onHelpInviteCreateResult.
                if (s.appHost != null) {
                    s.appHost.pollHelpRequests();
                }
                // refreshState runs whether or not an engine exists.
                s.helpRequestManager.refreshState();
                break;
            case 27:
                s.helpRequestManager.refreshState();
                break;
            case 28:
                s.helpRequestManager.broadcastInviteProperties(s.appHost);
                break;
            case 29:
                data = msg.getData();
                if (s.appHost != null) {
                    s.appHost.setHelpInviteSettings(data.getInt("MAX_LOGINS"),
                            data.getBoolean("DISCONNECT_GUESTS"), data.getBoolean("STOP_HOST"));
                }
                break;
            case 30:
                s.passwordPrompt.cancelPending();
                break;
            case 31:
                s.passwordPrompt.applyPasswordResult(msg.getData(), s.appHost);
                // After the password result, the start goes on through the device admin check.
                s.checkDeviceAdminAndStart(false);
                break;
            case 35:
                s.accessConfirmer.sendReplyAndCancel(msg.arg1, s.appHost);
                break;
            case 36:
                s.accessConfirmer.cancelIfIdle();
                break;
            case 37:
                s.accessConfirmer.handleTimeout(msg.getData(), s.appHost);
                break;
            case 40:
                s.configPrompt.broadcastLicenseState(s.appHost);
                break;
            case 41:
                // A key can be entered while the host is stopped; the engine checks it.
                if (s.appHost != null || s.initAppHost(false)) {
                    data = msg.getData();
                    // When this returns false, handling stops here without opening the
                    // configuration.
                    if (s.configPrompt.handleMarketResult(s, data, s.appHost)) {
                        // A store trial is re-checked hourly, as the other trial starts are.
                        if (!data.getBoolean("marketLicenseOk") && data.getBoolean("marketLicenseTryTrial")) {
                            s.scheduleIdleShutdown();
                        }
                        s.openConfigAndCheckPassword(false);
                    }
                }
                break;
            case 65:
                s.historyManager.clearHistory();
                break;
            case 70:
                s.messageNotifier.pause();
                break;
            case 71:
                s.messageNotifier.clearAll();
                break;
            case 72:
                s.messageNotifier.resume();
                break;
            case 85:
                s.hostStatusNotifier.refreshAll();
                break;
            case 86:
                s.passivityManager.onAllowPassiveModeChanged();
                break;
            case 87:
                s.passivityManager.onMyCloudProfileChanged();
                break;
            case 90:
                if (s.appHost != null) {
                    s.appHost.disconnectGuests();
                }
                break;
            case 200:
                // The device admin activity was cancelled: start without it.
                s.adminPending = false;
                s.doStartWithDeviceAdmin(false, false);
                break;
            case 221:
                // Licence results that arrive after this are kept until message 4 comes.
                s.deviceAdminPrompt.disableLicenseDialog();
                break;
            case 238:
                // Message 238 goes straight to the licence check; message 240 checks the bridge
                // first.
                s.checkLicenseAndStart(false);
                break;
            case 240:
                // The licence check runs only when this returns false.
                if (!s.checkRcBridgeInstalled(false)) {
                    s.checkLicenseAndStart(false);
                }
                break;
            case 250:
                s.checkLicenseExpiry();
                break;
            case 270:
                // obj must hold an Intent or null, or the cast throws ClassCastException.
                s.onMediaProjectionResult(msg.arg1, (Intent) msg.obj);
                break;
            default:
                // Unknown numbers are logged and then passed to Handler's default, which does
                // nothing.
                WLog.w("HostService: unknown message " + msg.what);
                super.handleMessage(msg);
                break;
        }
    }
}
