package com.prileza.host;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.prileza.utils.common.WLog;

/**
 * Downloads the web configuration whose URL is the data of the intent that opened Host, and
 * reports each status to the ConfigHost: 2 downloading, 3 cancelling, 4 saving failed and 5
 * download failed (both wait for retry or stop), 6 aborted, 7 done, 0 finished. Without a URL
 * the status is 0 at once.
 */
public class WebConfigService extends Service {
  /**
   * The one instance that is downloading, or null when there is none. A new download begins only
   * while this is null.
   */
  private static WebConfigService running;
  /**
   * The last Host that called start. Statuses go to it, so a returning Host takes over the
   * reports.
   */
  private static ConfigHost configHost;
  private int status = 0;
  private String url;
  private ConfigServiceHandler handler;
  private WebConfigDownloader downloader;

  public static void start(Context context, HostCallbackBridge host) {
    configHost = host;
    if (running != null) {
      // A Host coming back while a download runs gets the current status for its dialogs.
      host.notifyStatus(running.status);
      return;
    }
    Intent opener = context instanceof Activity ? ((Activity) context).getIntent() : null;
    Uri data = opener == null ? null : opener.getData();
    if (data == null) {
      host.notifyStatus(0);
      return;
    }
    // Taken once, so a later resume of the same Host does not download again.
    opener.setData(null);
    Intent intent = new Intent(context, WebConfigService.class);
    intent.setData(data);
    context.startService(intent);
  }

  /**
   * The status is kept so that a Host coming back can be told it.
   */
  static void setStatus(WebConfigService service, int newStatus) {
    service.status = newStatus;
    if (configHost != null) {
      configHost.notifyStatus(newStatus);
    }
  }

  static void stop(WebConfigService service) {
    // Only clears running when it is this service, so an older instance that is stopping cannot
    // drop a newer one.
    if (running == service) {
      running = null;
    }
    service.downloader = null;
  }

  /**
   * During a download it aborts (status 3, then 6 and 0 from the downloader); after a failure it
   * ends the service with status 0.
   */
  public static void stop() {
    WebConfigService service = running;
    if (service == null) {
      return;
    }
    // A download is running only with status 2 and a downloader.
    if (service.status == 2 && service.downloader != null) {
      setStatus(service, 3);
      service.downloader.abortDownload();
    } else {
      setStatus(service, 0);
      stop(service);
      service.stopSelf();
    }
  }

  public static void retry() {
    WebConfigService service = running;
    // No retry while downloading (2) or cancelling (3). Only the failure states 4 and 5, or a
    // finished run, download again.
    if (service != null && service.status != 2 && service.status != 3) {
      service.startDownload();
    }
  }

  private void startDownload() {
    setStatus(this, 2);
    // configHost is set by start before the service is started, so it is non-null here.
    ConfigStore store = configHost.getConfigStore();
    // With a configuration installed, a default web configuration only adds its profile (the
    // downloader writes the file only when this flag is set or the configuration is not default).
    downloader = new WebConfigDownloader(url, handler, !store.isConfigInstalled(this), store);
    // The download runs off the service's thread and reports through handler.
    new Thread(downloader, "WebConfigDownloader").start();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    handler = new ConfigServiceHandler(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Later start commands while a download runs, or restarts without data, are ignored.
    if (running == null && intent != null && intent.getData() != null) {
      running = this;
      url = intent.getDataString();
      WLog.v("WebConfigService: configuration from " + url);
      startDownload();
    }
    // Not restarted after being killed: the URL came from the Host's intent, which was cleared.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
