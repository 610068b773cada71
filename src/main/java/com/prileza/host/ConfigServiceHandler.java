/*
 * Handler that passes each message's what code to the service as its status, and stops the service
 * once that code is 0.
 */
package com.prileza.host;

import android.os.Handler;
import android.os.Message;

final class ConfigServiceHandler extends Handler {
  final WebConfigService service;

  ConfigServiceHandler(WebConfigService configService) {
    service = configService;
  }

  @Override
  public final void handleMessage(Message msg) {
    WebConfigService.setStatus(service, msg.what);
    if (msg.what == 0) {
      WebConfigService.stop(service);
      service.stopSelf();
    }
  }
}
