package com.prileza.rootbridge;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.prileza.rcbridge.RemoteLogger;

/**
 * The bridge's message protocol. Every request is first checked against the client's certificate;
 * a refused client gets error 1. Codes: 1 quit, 2 framebuffer fd, 4 input device fd, 6-13
 * injection (queued), 14 screenshot, 17 log levels and log forwarding to replyTo, 20 supported
 * features, 21 reboot, 22 shutdown.
 */
final class ServiceHandler extends Handler {

    final RootBridgeService service;

    ServiceHandler(RootBridgeService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message message) {
        boolean granted;
        try {
            // A Message carries the sender's uid (set by the Messenger); the pid is not known here.
            granted = service.checkClientAccess(message, message.sendingUid, -1);
        } catch (RemoteException ex) {
            RemoteLogger.warn("Package manager failed", ex);
            granted = false;
        }
        if (!granted) {
            RootBridgeService.sendAccessDenied(message);
            return;
        }
        switch (message.what) {
            case 1:
                service.quit();
                break;
            case 2:
                RootBridgeService.openFramebuffer(message);
                break;
            case 4:
                RootBridgeService.openInputDevice(message);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                service.enqueueRequest(message);
                break;
            case 14:
                service.handleScreenshotRequest(message);
                break;
            case 17:
                RemoteLogger.setLevels(message.arg1, message.arg2);
                RemoteLogger.setMessenger(message.replyTo);
                break;
            case 20:
                service.sendSupportedFeatures(message);
                break;
            case 21:
                service.rebootDevice(message);
                break;
            case 22:
                service.shutdownDevice(message);
                break;
            default:
                RootBridgeService.sendError(message, 9, "Unknown request: " + message.what);
        }
    }
}
