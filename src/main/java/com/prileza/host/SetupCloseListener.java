/*
 * Dialog button listener that calls finish on the stored WebConnectSetup, whichever button id was
 * pressed.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class SetupCloseListener implements DialogInterface.OnClickListener {
  final WebConnectSetup setup;

  SetupCloseListener(WebConnectSetup webConnectSetup) {
    setup = webConnectSetup;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int buttonId) {
    setup.finish();
  }
}
