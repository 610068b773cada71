/*
 * Click handler that sends every press of its view to the About screen's license setup flow.
 */
package com.prileza.host;

import android.view.View;

final class AboutActionClickListener implements View.OnClickListener
{
    final About about;
    
    AboutActionClickListener(final About about) {
        this.about = about;
    }
    
    @Override
    public final void onClick(final View view) {
        this.about.startLicenseSetup();
    }
}
