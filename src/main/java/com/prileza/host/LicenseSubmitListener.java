/*
 * On a click, sends the typed license key to the host service as message 41, with the key under
 * "licenseKey", and marks the License screen as submitted. The screen finishes when there is no
 * messenger or the link is dead. When config storage is missing, only a toast is shown and the
 * screen stays open.
 */
package com.prileza.host;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import com.netop.host.v10.R;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

final class LicenseSubmitListener implements View.OnClickListener
{
	final License license;
	
	LicenseSubmitListener(License license)
	{
		this.license = license;
	}
	
	@Override
	public final void onClick(View v) 
	{
		try 
		{
			// The messenger is null until the service connects and again after unbind.
			if (license.serviceLink.getMessenger() == null) 
			{
				WLog.v("License: cannot resume without service");
				license.finish();
			} 
			else 
			{
				if (!AppDirs.hasConfigStorage(true))
				{
					Toast.makeText(license, R.string.license_no_storage, Toast.LENGTH_LONG).show();
				}
				else
				{
					// No target handler is set; the Messenger delivers the message to the service
					// side.
					Message msg = Message.obtain(null, 41);
					Bundle data = new Bundle();
					data.putString("licenseKey", license.licenseKeyBox.getText().toString());
					msg.setData(data);
					license.serviceLink.getMessenger().send(msg);
					// Reached only when send did not throw, so a dead link never marks the key as
					// submitted.
					license.setSubmitted();
				}
			}
		} 
		catch (RemoteException e) 
		{
			WLog.v("License: link dead", e);
			license.finish();
		}
	}
}
