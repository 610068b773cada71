package com.prileza.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.widget.EditText;
import android.widget.Toast;

import com.netop.host.v10.R;
import com.prileza.host.license.AboutActions;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Web connect (myCloud) setup: downloads the account's profile from the server, configures the
 * web connect connection with it and saves it. Extra "isDeleteTrialOnSuccess" ends the trial once
 * the setup succeeds. The host status comes from MyCloudSetupNotifier's broadcast; a running host
 * is restarted (message 7) to use the new profile.
 */
public class WebConnectSetup extends Activity implements ServiceListener
{
	/**
	 * Shared by the UI thread and the setup thread. submit sets it; cancel or onSetupDone clears
	 * it.
	 */
	final AtomicBoolean isWorking = new AtomicBoolean(false);
	private boolean deleteTrialOnSuccess;
	/**
	 * This is 0 until the status broadcast arrives. A non-zero value means there is a running host
	 * to restart.
	 */
	private int hostStatus = 0;
	/**
	 * Created with the field, using this activity as both context and listener. It is bound in
	 * onCreate and unbound in onDestroy.
	 */
	ServiceLink serviceLink = ServiceLinkFactory.create(this, this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.webconnect_setup_title);
		setContentView(R.layout.webconnect_setup);
		deleteTrialOnSuccess = getIntent().getBooleanExtra("isDeleteTrialOnSuccess", false);
		findViewById(R.id.webconnect_submit).setOnClickListener(new SetupSubmitListener(this));
		serviceLink.bind(true);
	}

	private String text(int id)
	{
		// Trimmed, so stray spaces are not sent to the server.
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	static void submit(WebConnectSetup setup)
	{
		// Set before the dialog and thread start, so a second click is blocked at once.
		setup.isWorking.set(true);
		WebConnectProfile profile = new WebConnectProfile();
		profile.url = setup.text(R.id.webconnect_url);
		profile.domain = setup.text(R.id.webconnect_domain);
		profile.username = setup.text(R.id.webconnect_username);
		setup.showDialog(1);
		// The password goes only to the task and is not kept in the profile.
		new Thread(new WebConnectSetupTask(setup, profile, setup.text(R.id.webconnect_password))).start();
	}

	/**
	 * Off the UI thread: 0 when the profile is set up, otherwise the error code of the step that
	 * failed.
	 */
	final int setUpProfile(WebConnectProfile profile, String password)
	{
		HostConfig.getInstance();
		String token = HostConfig.downloadMyCloudProfile(profile.username, password, getPackageName(), profile.url);
		// A null token means the download failed.
		if (token == null)
		{
			int error = HostConfig.downloadMyCloudProfileLastError();
			// If no error code was recorded, this gives -1, so a failed download never reads as 0
			// (success).
			return (error != 0) ? error : -1;
		}
		HostConfig.configureWebConnectProfile(token, profile.domain, profile.url, getPackageName(), profile.username);
		// The save result becomes the setup result: 0 means saved.
		return HostConfig.saveMyCloudProfile(token, AppDirs.getSdcardConfigPath(null));
	}

	final void onSetupDone(int error)
	{
		// A cancelled setup reports nothing.
		if (!isWorking.getAndSet(false))
		{
			return;
		}
		removeDialog(1);
		WLog.v("WebConnectSetup: result " + error);
		if (error != 0)
		{
			Bundle args = new Bundle();
			args.putInt("error", error);
			// Removed first so onCreateDialog builds the dialog again with this error. Otherwise
			// the managed dialog would keep the old message.
			removeDialog(2);
			showDialog(2, args);
			return;
		}
		if (deleteTrialOnSuccess)
		{
			AboutActions.apply();
		}
		// The host is restarted only when it is running and the service link is connected.
		if (hostStatus != 0 && serviceLink.getMessenger() != null)
		{
			try
			{
				serviceLink.getMessenger().send(Message.obtain(null, 7));
			}
			catch (RemoteException e)
			{
				WLog.v("WebConnectSetup: link dead", e);
			}
		}
		Toast.makeText(this, R.string.webconnect_done, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		if (id == 1)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.webconnect_progress));
			// Cancelable, so Back cancels the dialog and clears isWorking.
			progress.setCancelable(true);
			progress.setOnCancelListener(new SetupProgressCancelListener(this));
			return progress;
		}
		if (id == 2)
		{
			return new AlertDialog.Builder(this)
					.setTitle(R.string.webconnect_error_title)
					.setMessage(getString(R.string.webconnect_error_fmt, args.getInt("error")))
					.setPositiveButton(R.string.webconnect_btn_wifi, new SetupWifiSettingsListener(this))
					.setNegativeButton(R.string.webconnect_btn_close, new SetupCloseListener(this))
					.setOnCancelListener(new SetupCancelListener(this))
					.create();
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	public final void onBroadcast(String action, Bundle data)
	{
		if (action.equals("com.prileza.host.ACTION_MYCLOUDSETUP_STATUS"))
		{
			hostStatus = data.getInt("newHostStatus");
		}
	}

	@Override
	public final IntentFilter getFilter()
	{
		return new IntentFilter("com.prileza.host.ACTION_MYCLOUDSETUP_STATUS");
	}

	@Override
	public final void onConnected()
	{
	}

	@Override
	public final void onDisconnected()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Broadcasts, including the host status, are received only while the activity is in front.
		serviceLink.registerReceiver();
	}

	@Override
	protected void onPause()
	{
		// Unregistered in onPause to match the registration in onResume.
		serviceLink.unregisterReceiver();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Matches the bind in onCreate.
		serviceLink.unbind();
		super.onDestroy();
	}
}
