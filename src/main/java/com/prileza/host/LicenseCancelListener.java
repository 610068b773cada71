/*
 * Finishes the License screen whenever the dialog it is attached to is cancelled.
 */
package com.prileza.host;

import android.content.DialogInterface;

final class LicenseCancelListener implements DialogInterface.OnCancelListener 
{
	final License license;
	
	LicenseCancelListener(License license)
	{
		this.license = license;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		license.finish();
	}
}
