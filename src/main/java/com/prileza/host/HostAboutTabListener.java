/*
 * Dialog button handler that switches the Host tab host to the About tab, finding its index by the
 * About class name.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class HostAboutTabListener implements DialogInterface.OnClickListener
{
    final Host host;
    
    HostAboutTabListener(final Host host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.host.getTabHost().setCurrentTab(Host.tabIndexByName.get(About.class.getName()));
    }
}
