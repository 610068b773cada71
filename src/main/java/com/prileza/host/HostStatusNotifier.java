/*
 * Holds the host status and a poll state built from two flags, and broadcasts both as intents that
 * only receivers holding the dynamic-broadcast permission get. Status 0 clears both flags; access
 * updates only ever set them.
 */
package com.prileza.host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class HostStatusNotifier {
  private Context context;
  private int status = 0;
  private boolean waitingConfirm = false;
  private boolean denied = false;

  public HostStatusNotifier(Context context) {
    this.context = context;
  }

  private void broadcastStatus() {
    Bundle args = new Bundle();
    args.putInt("newHostStatus", status);
    Intent statusIntent = new Intent("com.prileza.host.ACTION_ABOUT_STATUS");
    statusIntent.putExtras(args);
    context.sendBroadcast(statusIntent, "com.netop.host.DYNAMIC_BROADCASTS");
  }

  private void broadcastPollStatus() {
    Bundle args = new Bundle();
    // Waiting takes priority over denied: poll 1 if waiting, else 2 if denied, else 0.
    if (waitingConfirm) {
      args.putInt("pollStatus", 1);
    } else if (denied) {
      args.putInt("pollStatus", 2);
    } else {
      args.putInt("pollStatus", 0);
    }
    Intent statusIntent = new Intent("com.prileza.host.ACTION_ABOUT_MYCLOUD_STATUS");
    statusIntent.putExtras(args);
    context.sendBroadcast(statusIntent, "com.netop.host.DYNAMIC_BROADCASTS");
  }

  public final void refreshPollStatus() {
    broadcastPollStatus();
  }

  public final void setStatus(int status) {
    this.status = status;
    if (this.status == 0) {
      waitingConfirm = false;
      denied = false;
      broadcastPollStatus();
    }
    broadcastStatus();
  }

  public final void updateAccess(int accessStatus, int accessResult) {
    // Result 0 with status 3 sets waiting once, and a repeat broadcasts nothing. Other successes
    // except status 9 are ignored, as is everything once waiting is set. The rest, such as result
    // 0 with status 9 or a nonzero result, mark denied and broadcast each time.
    if ((accessResult == 0) && (accessStatus == 3)) {
      if (!waitingConfirm) {
        waitingConfirm = true;
        broadcastPollStatus();
      }
    } else if (((accessResult == 0) && (accessStatus != 9)) || waitingConfirm) {
      return;
    } else {
      denied = true;
      broadcastPollStatus();
    }
  }

  public final void refreshAll() {
    broadcastStatus();
    broadcastPollStatus();
  }
}
