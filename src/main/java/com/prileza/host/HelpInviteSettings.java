/*
 * Edits the help-invite limits: maximum logins and whether to disconnect guests and stop the host.
 * loadExtras fills the form from intent extras, defaulting to 0 and false for missing keys.
 * SaveHelpInviteClickListener handles the Save and Cancel buttons and can call sendSettings. That
 * method sends the current values to the service as code 29. Receiver registration follows
 * onResume and onPause.
 */
package com.prileza.host;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

public class HelpInviteSettings extends Activity implements ServiceListener {
	private EditText maxLoginsField;
	CheckBox disconnectGuestsBox;
	CheckBox stopHostBox;

	// Sends the edited help invite settings to the service.
	static void sendSettings(HelpInviteSettings settings) {
		// Sends nothing when there is no messenger; a RemoteException is only logged.
		if (settings.serviceBinder.getMessenger() != null) {
			try {
				Bundle bundle = new Bundle();
				// The maximum goes through getMaxLogins, so unparseable text is sent as 0.
				bundle.putInt("MAX_LOGINS", settings.getMaxLogins());
				bundle.putBoolean("DISCONNECT_GUESTS", settings.disconnectGuestsBox.isChecked());
				bundle.putBoolean("STOP_HOST", settings.stopHostBox.isChecked());
				Message message = Message.obtain(null, 29);
				message.setData(bundle);
				settings.serviceBinder.getMessenger().send(message);
			} catch (RemoteException err) {
				WLog.v("HelpInviteSettings: link dead", err);
			}
		}
	}

	private void loadExtras() {
		Bundle b = this.getIntent().getExtras();
		// Missing extras fall back to 0 logins and both boxes unchecked.
		maxLoginsField.setText(Integer.toString(b.getInt("MAX_LOGINS", 0)));
		disconnectGuestsBox.setChecked(b.getBoolean("DISCONNECT_GUESTS", false));
		stopHostBox.setChecked(b.getBoolean("STOP_HOST", false));
	}

	/**
	 * Parses the field as a decimal int and returns 0 when parsing fails. For example, "12" gives
	 * 12, while "", "abc" or "99999999999" (beyond int range) give 0.
	 */
	final int getMaxLogins() {
		int result = 0;
		String tmp = this.maxLoginsField.getText().toString();
		try {
			result = Integer.parseInt(tmp);
		} catch (Exception err) {
			WLog.v("HelpInviteSettings: failed to parse max logins: " + err.getMessage());
		}
		return result;
	}

	@Override
	public final void onConnected() {
		// empty
	}

	@Override
	public final void onBroadcast(String action, Bundle bundle) {
		if (action.equals("com.prileza.host.ACTION_HELP_INVITE_UNUSED") && bundle == null) {
		}
	}

	@Override
	public final IntentFilter getFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.prileza.host.ACTION_HELP_INVITE_UNUSED");
		return filter;
	}

	@Override
	public final void onDisconnected() {
		// empty
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.helpinvitesettings);

		View button = this.findViewById(R.id.btnSave);
		button.setOnClickListener(this.buttonListener);
		button = this.findViewById(R.id.btnCancel);
		button.setOnClickListener(this.buttonListener);
		// These views are looked up after the listeners are attached but before loadExtras, which
		// writes into them.
		this.maxLoginsField = (EditText) this.findViewById(R.id.helpInviteMaxLogins);
		this.disconnectGuestsBox = (CheckBox) this.findViewById(R.id.helpInviteDisconnectGuests);
		this.stopHostBox = (CheckBox) this.findViewById(R.id.helpInviteStopHost);
		this.loadExtras();
		if (!this.serviceBinder.bind(true)) {
		}
	}

	@Override
	protected void onDestroy() {
		this.serviceBinder.unbind();
		super.onDestroy();
	}

	/**
	 * Stores the new intent so that loadExtras, which reads getIntent(), refreshes the form from
	 * the new extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		this.setIntent(intent);
		this.loadExtras();
	}

	@Override
	protected void onPause() {
		this.serviceBinder.unregisterReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.serviceBinder.registerReceiver();
	}

	private View.OnClickListener buttonListener = new SaveHelpInviteClickListener(this);
	/**
	 * Initialised after buttonListener, though both exist before onCreate runs.
	 */
	ServiceLink serviceBinder = ServiceLinkFactory.create(this, this);
}
