package com.prileza.host;

import android.content.DialogInterface;

final class SetupDialogCancelListener implements DialogInterface.OnCancelListener {
  final WebConnectSetup setup;

  SetupDialogCancelListener(WebConnectSetup webConnectSetup) {
    setup = webConnectSetup;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    // Cancelling the dialog clears the working flag so another submission is allowed.
    setup.isWorking.set(false);
  }
}
