/*
 * On a click, calls AboutActions.refresh and then AboutActions.apply, in that order, and then asks
 * the owning About screen to update its license status.
 */
package com.prileza.host;

import android.view.View;

import com.prileza.host.license.AboutActions;

final class AboutClickListener2 implements View.OnClickListener
{
	final About about;
	
	AboutClickListener2(About about) 
	{
		this.about = about;
	}

	@Override
	public final void onClick(View view) 
	{
        AboutActions.refresh();
        AboutActions.apply();
		about.updateLicenseStatus();
	} 
}
