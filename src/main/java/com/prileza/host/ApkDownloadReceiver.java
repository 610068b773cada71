/*
 * Waits for one DownloadManager completion broadcast, then passes the finished APK to the system
 * installer. The receiver checks the download id first and unregisters itself, so it acts on a
 * single download. It then asks Host for the file's URI. Only when a URI comes back does it start
 * the Host.waitRcBridgeInstalled watch and open the package install view.
 */
package com.prileza.host;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class ApkDownloadReceiver extends BroadcastReceiver {
    final Class activityClass;
    final Long downloadId;
    final DownloadManager downloadManager;
    final String fileName;
    final PackageAddedReceiverRegistrar listener;

    ApkDownloadReceiver(Long downloadId, DownloadManager downloadManager, String fileName, PackageAddedReceiverRegistrar listener, Class activityClass) {
        super();
        this.downloadId = downloadId;
        this.downloadManager = downloadManager;
        this.fileName = fileName;
        this.listener = listener;
        this.activityClass = activityClass;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0. Completion broadcasts for other downloads fail this check
        // and leave the receiver registered.
        if (Long.valueOf(intent.getLongExtra("extra_download_id", 0)).equals(downloadId)) {
            context.unregisterReceiver(this);
            Uri downloadedFileUri = Host.getDownloadedFileUri(downloadManager, downloadId);
            if (downloadedFileUri != null) {
                Host.waitRcBridgeInstalled(context, fileName, listener, activityClass);
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(downloadedFileUri, "application/vnd.android.package-archive");
                // NO_HISTORY keeps the installer screen off the back stack once the user leaves
                // it.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(i);
            }
        }
    }
}
