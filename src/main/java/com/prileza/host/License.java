/*
 * Shows a license key entry screen bound to the host service and reacts to the service's license
 * broadcasts. Once the service link connects, message code 40 goes to the service messenger, and a
 * missing link, send failure, failed bind or disconnect closes the activity. Broadcasts are
 * handled only between onResume and onPause, while the receiver is registered. A status broadcast
 * stores the host status that a later OK broadcast uses to choose between closing and the restart
 * dialog. The firstLook flag, cleared by setSubmitted, limits the error toast to one for each
 * submitted key.
 */
package com.prileza.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

/**
 * License Activity
 */
public class License extends Activity implements ServiceListener {

	/**
	 * Last newHostStatus received; it stays 0 until a status broadcast arrives, so an OK broadcast
	 * with no status before it closes the activity.
	 */
	private int hostStatus = 0;
	EditText licenseKeyBox;
	/**
	 * While true, error broadcasts are ignored; the first error after setSubmitted clears it shows
	 * the toast and sets it again. Example: submit, error, error gives exactly one toast.
	 */
	boolean firstLook;
	
	ServiceLink serviceLink = ServiceLinkFactory.create(this, this);

	@Override
	public final void onConnected() {
		if( this.serviceLink.getMessenger() == null) {
			WLog.v("License: cannot resume without service");
			finish();
		}
		else {
			try {
				Message msg = Message.obtain( null, 40);
				this.serviceLink.getMessenger().send(msg);
			} catch( RemoteException e) {
				WLog.v("License: link dead", e);
				finish();
			}
		}
	}

	@Override
	public final void onBroadcast(String action, Bundle data) {

		if(action.equals("com.prileza.host.ACTION_LICENSE_STATUS")) {
			this.hostStatus = data.getInt("newHostStatus");
		} else if(action.equals("com.prileza.host.ACTION_LICENSE_STATUS_OK")) {
			// If the service was stopped, the UI can exit,
			// otherwise a restart of the service is needed
			if( this.hostStatus != 0 ) {
				this.showDialog(1);
			}
			else {
				finish();
			}
		} else if( action.equals("com.prileza.host.ACTION_LICENSE_STATUS_ERROR" ) ) {
			if( !this.firstLook ) {
				this.firstLook = true;
				Toast.makeText(this, R.string.license_toast_onerror, Toast.LENGTH_SHORT).show();		
			}
		}
	}

	@Override
	public final IntentFilter getFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.prileza.host.ACTION_LICENSE_STATUS_OK");
		filter.addAction("com.prileza.host.ACTION_LICENSE_STATUS_ERROR");
		filter.addAction("com.prileza.host.ACTION_LICENSE_STATUS");
		return filter;
	}

	@Override
	public final void onDisconnected() {
		finish();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.license);
        
        licenseKeyBox = (EditText)this.findViewById(R.id.licenseKeyBox);

        HostConfig hc = HostConfig.getInstance();
        String label = this.getString(R.string.brand_product_name);
        if (hc != null)
        {
            String appVer = HostConfig.getAppLicenseVersion();
            if (appVer != null)
                label = label + " " + appVer;
        }
        
        this.setTitle(this.getString(R.string.license_label_branded_fmt, label));

        
    	// A fresh start begins with errors suppressed, and after a configuration change the saved
    	// value comes back, so a pending submission still gets its toast.
    	this.firstLook = savedInstanceState == null ? true : savedInstanceState.getBoolean("firstLook", true);

    	Button doneButton = (Button)this.findViewById(R.id.doneButton);
    	doneButton.setOnClickListener( this.doneListener );
    	    	

        // A false result from bind(true) leaves no service to talk to, so the screen closes at
        // once.
        if( !this.serviceLink.bind(true) ){
        	this.finish();
        }
    }
    
    @Override
    protected Dialog onCreateDialog( int id, Bundle args ) {
    	Dialog dialog;
    	// Id 1 is the restart-service dialog opened by an OK broadcast when hostStatus is nonzero;
    	// other ids go to the default, which returns null.
    	if( id == 1 ) {
    		dialog = new AlertDialog.Builder(this)
    			.setMessage(R.string.license_restart_service)
    			.setNeutralButton(android.R.string.ok, new LicenseDismissListener(this))
    			.setOnCancelListener(new LicenseCancelListener(this))
    		    .create();
    	}else {
    		dialog = super.onCreateDialog(id, args);
    	}
    	return dialog;
    }
    
    @Override
	protected void onDestroy() {
    	WLog.v("License: Activity onDestroy called");
    	this.serviceLink.unbind(); 
		super.onDestroy();
	}

	@Override
    protected void onPause() {
    	this.serviceLink.unregisterReceiver();
		super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	this.serviceLink.registerReceiver();
    }

	@Override
    protected void onSaveInstanceState( Bundle outState ) {
    	// Keeps the toast suppression state across configuration changes; onCreate reads it back
    	// with true as the default.
    	outState.putBoolean("firstLook",this.firstLook);
		super.onSaveInstanceState(outState);
    }

    private View.OnClickListener doneListener = new LicenseSubmitListener(this);

	/** A key was sent: the error result that answers it is shown. */
	final void setSubmitted() {
		this.firstLook = false;
	}

	public static android.app.NotificationManager getNotificationManager(android.content.Context context) {
		return (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}
}
