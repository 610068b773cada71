/*
 * Reports license state to the rest of the app and points the user to a screen. Status and OK or
 * ERROR actions go out as broadcasts restricted by the DYNAMIC_BROADCASTS permission. A
 * notification with id 13886 can open the License screen or the Host screen. handleMarketResult
 * turns a result Bundle into host updates, broadcasts or a screen change, and tells the caller
 * whether to stop.
 */
package com.prileza.host;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netop.host.v10.R;
import com.prileza.utils.IdentityUtils;

public final class LicenseStatusNotifier
{
	/**
	 * Used for broadcasts, notifications and activity starts by the instance methods.
	 */
	private Context context;
	
	public LicenseStatusNotifier(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Last value given to setStatus, sent as the newHostStatus extra by every status broadcast; it
	 * stays 0 until setStatus is called.
	 */
	private int status = 0;

	public static void cancelNotification(Context context)
	{
		// Uses the same id 13886 as showNotification, so it removes that notification if it is
		// showing.
		License.getNotificationManager(context).cancel(13886);
	}
	
	public static void showNotification(Context context, Intent openIntent)
	{
		Notification note = new Notification(R.drawable.ic_notification_service_error, 
				                             context.getString(R.string.license_failed),
				                             System.currentTimeMillis());
		// The notification removes itself when the user taps it.
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so the tap launches the
		// newest openIntent.
		PendingIntent clickIntent = PendingIntent.getActivity(
				context, 0, openIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		note.setLatestEventInfo(context, 
				                context.getString(R.string.brand_product_name),
				                context.getString(R.string.license_failed), 
				                clickIntent);

		// Posting with a fixed id replaces the previous notification, so at most one is shown.
		License.getNotificationManager(context).notify(13886, note);
	}

	private void broadcastAction(String action)
	{
		Intent intent = new Intent(action);
		// Only receivers holding this permission get the broadcast.
		context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
	}
	
	private void broadcastStatus()
	{
		// report the current license status
		Bundle data = new Bundle();
		data.putInt("newHostStatus", status);
		Intent intent = new Intent("com.prileza.host.ACTION_LICENSE_STATUS");
		intent.putExtras(data);
		context.sendBroadcast(intent, "com.netop.host.DYNAMIC_BROADCASTS");
	}

	public final void dismissNotification()
	{
		cancelNotification(context);
	}
	
	public final void setStatus(int newStatus)
	{
		status = newStatus;
		broadcastStatus();
	}

	public final void broadcastLicenseState(AppHost host)
	{
		// The status broadcast always goes first, followed by OK or ERROR.
		broadcastStatus();
		
        // The check reads as host == null || (checkLicense && !trial). A null host counts as OK
        // without calling checkLicense, and a trial license counts as an error even when
        // checkLicense passes.
        if (host == null || host.checkLicense() && !HostConfig.isLicenseTrial())
        {
        	broadcastAction("com.prileza.host.ACTION_LICENSE_STATUS_OK");
        } 
        else
        {
        	broadcastAction("com.prileza.host.ACTION_LICENSE_STATUS_ERROR");
        }
	}
	
	public final void openLicenseScreen(boolean foreground)
	{
        Intent openIntent = new Intent(context, License.class)
								.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
										 | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
        // When foreground is true the screen is only offered through the notification. Otherwise
        // any notification is removed and the activity starts at once.
        if (foreground) 
        {
        	showNotification(context, openIntent);
        }
        else 
        {
        	cancelNotification(context);
        	context.startActivity(openIntent);
        }
	}
	
	public final boolean handleMarketResult(Context context, Bundle data, AppHost host)
	{
		boolean stop = false;
		// Flags are tested in order and the first true one wins. The result is true only for
		// market OK, trial, MyCloud or an accepted key. A null Bundle only broadcasts ERROR.
		if (data == null)
		{
	        broadcastAction("com.prileza.host.ACTION_LICENSE_STATUS_ERROR");
        } 
        else 
        {
    		if (data.getBoolean("marketLicenseOk", false)) 
            {
    			// The market mode is 1 when IdentityUtils reports host mode three, otherwise 0.
    			host.setMarket(IdentityUtils.isHostModeThree() ? 1 : 0);
    			stop = true;
            }
    		else if (data.getBoolean("marketLicenseTryTrial", false)) 
            {
    			host.setTrial(IdentityUtils.isHostModeThree() ? 1 : 0);
    			stop = true;
            }
    		else if (data.getBoolean("marketLicenseMyCloud", false))
    		{
    	        stop = true;
    		}
    		else if (data.getBoolean("marketLicenseInvalid", false)) 
    		{
    			// The context parameter, not the field, is passed here, and no status action is
    			// broadcast by this method.
    			Host.onMarketLicenseError(context, data);
    		} 
    		else if (data.getBoolean("marketNoLicense", false))
    		{
    			// Opens Host immediately with the About tab extra, and the method then returns
    			// false.
    			openHostTab(false);
    		}
    		else
    		{
		        // a license key was supplied directly
    	        String newLicenseKey = data.getString("licenseKey");
    	        // Example: a Bundle with no flags set and licenseKey "" broadcasts ERROR and
    	        // returns false, without calling provideLicense.
    	        if (newLicenseKey == null || newLicenseKey.length() == 0)
    	        {
    	            broadcastAction("com.prileza.host.ACTION_LICENSE_STATUS_ERROR");
    	        }
    	        else if (!host.provideLicense(newLicenseKey))
    	        {
    	            broadcastAction("com.prileza.host.ACTION_LICENSE_STATUS_ERROR");
    	        }
    	        else
    	        {
    	            broadcastAction("com.prileza.host.ACTION_LICENSE_STATUS_OK");
    	            stop = true;
    			} 
     		}
        }
		
		return stop;
	}

	public final void openHostTab(boolean foreground)
	{
		// Passes the About class name as the tab-name extra. FLAG_ACTIVITY_NEW_TASK lets the
		// activity start from a context that is not an activity.
		Intent openIntent = new Intent(context, Host.class);
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		openIntent.putExtra("com.prileza.host.EXTRA_TAB_NAME", About.class.getName());
        if (foreground) 
        {
    		showNotification(context, openIntent);
        }
        else 
        {
        	cancelNotification(context);
        	context.startActivity(openIntent);
        }
	}
}
