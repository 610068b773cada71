/*
 * Holds one setup status code, starting at 0, and broadcasts it under the key newHostStatus on
 * every set and every refresh, only to receivers holding the dynamic-broadcast permission.
 */
package com.prileza.host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class MyCloudSetupNotifier {
  private Context context;
  private int status;

  public MyCloudSetupNotifier(Context context) {
    this.status = 0;
    this.context = context;
  }

  private void broadcastStatus() {
    Bundle statusBundle = new Bundle();
    statusBundle.putInt("newHostStatus", status);
    Intent broadcastIntent = new Intent("com.prileza.host.ACTION_MYCLOUDSETUP_STATUS");
    broadcastIntent.putExtras(statusBundle);
    context.sendBroadcast(broadcastIntent, "com.netop.host.DYNAMIC_BROADCASTS");
  }

  public final void refresh() {
    broadcastStatus();
  }

  public final void setStatus(int status) {
    // Broadcasts even when the new value equals the old one.
    this.status = status;
    broadcastStatus();
  }
}
