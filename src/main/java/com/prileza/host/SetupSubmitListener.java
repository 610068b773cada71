/*
 * Click listener that starts a setup submit only while isWorking is false, so clicks made during
 * ongoing work are dropped.
 */
package com.prileza.host;

import android.view.View;

final class SetupSubmitListener implements View.OnClickListener {
  final WebConnectSetup setup;

  SetupSubmitListener(WebConnectSetup webConnectSetup) {
    setup = webConnectSetup;
  }

  @Override
  public final void onClick(View view) {
    if (!setup.isWorking.get()) {
      WebConnectSetup.submit(setup);
    }
  }
}
