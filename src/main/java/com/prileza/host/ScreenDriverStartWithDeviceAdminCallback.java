package com.prileza.host;

/**
 * The screen driver callback of a start after the device admin step; an unattended start reports
 * failures as a notification, like a start from a notification.
 */
final class ScreenDriverStartWithDeviceAdminCallback extends ScreenDriverCallback {
    final HostService service;
    final boolean unattended;
    final boolean fromNotify;

    ScreenDriverStartWithDeviceAdminCallback(HostService service, boolean unattended, boolean fromNotify) {
        this.service = service;
        this.unattended = unattended;
        this.fromNotify = fromNotify;
    }

    @Override
    final void onResult(int mode, int fd, long samsungHandle) {
        AppHost.initScreenDriver(mode, fd, samsungHandle);
        // An unattended start passes true, as a notification start does, so its failures become a
        // notification rather than a dialog.
        service.openThreads(fromNotify || unattended);
    }
}
