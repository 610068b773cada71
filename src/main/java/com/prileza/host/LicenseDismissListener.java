/*
 * Dialog button handler that finishes the License screen for any button, because the button index
 * is ignored.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class LicenseDismissListener implements DialogInterface.OnClickListener 
{
	final License license;
	
	LicenseDismissListener(License license)
	{
		this.license = license;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		license.finish();
	}
}
