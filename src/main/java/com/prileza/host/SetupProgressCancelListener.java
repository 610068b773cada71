/*
 * Cancelling the progress dialog clears the setup's isWorking flag, which the submit listener
 * checks before it accepts another submit.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class SetupProgressCancelListener implements DialogInterface.OnCancelListener {
  final WebConnectSetup setup;

  SetupProgressCancelListener(WebConnectSetup webConnectSetup) {
    setup = webConnectSetup;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    setup.isWorking.set(false);
  }
}
