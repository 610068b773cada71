/*
 * Click listener that calls setPassword on the stored AccessPassword for any click, whichever view
 * it came from.
 */
package com.prileza.host;

import android.view.View;

final class AccessPasswordClickListener implements View.OnClickListener {
  final AccessPassword password;

  AccessPasswordClickListener(AccessPassword accessPassword) {
    password = accessPassword;
  }

  @Override
  public final void onClick(View view) {
    password.setPassword();
  }
}
