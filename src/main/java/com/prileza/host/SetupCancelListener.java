/*
 * Dialog cancel listener that calls finish on the stored WebConnectSetup whenever the dialog is
 * cancelled.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class SetupCancelListener implements DialogInterface.OnCancelListener {
  final WebConnectSetup setup;

  SetupCancelListener(WebConnectSetup webConnectSetup) {
    setup = webConnectSetup;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    setup.finish();
  }
}
