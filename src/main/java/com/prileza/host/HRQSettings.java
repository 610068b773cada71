/*
 * Edits one help request's settings: the service name, provider address, request type and
 * description. loadExtras fills the form from the launching intent, including the index of the
 * request being edited. The Save and Cancel buttons go to SaveSettingsClickListener, which can
 * call sendSettings. That method packs the current field values into a Bundle and sends them to
 * the bound service as code 23, with the index in arg1. onNewIntent reloads the form, so a reused
 * instance shows the new request.
 */
package com.prileza.host;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

public class HRQSettings extends Activity implements ServiceListener {
	
	EditText serviceNameField;
	EditText providerAddressField;
	Spinner helpRequestTypeSpinner;
	EditText descriptionField;
	/**
	 * Stays -1 until loadExtras runs; after that it holds the "Index" extra, which falls back to 0
	 * when the key is missing.
	 */
	int requestIndex = -1;

	// Sends the edited help request settings to the service.
	static void sendSettings(HRQSettings settings) {
		// Does nothing when no messenger exists; a RemoteException is only logged, and the form
		// stays open either way.
		if (settings.serviceBinder.getMessenger() != null) {
			try {
				Message message = Message.obtain(null, 23);
				message.arg1 = settings.requestIndex;
				Bundle bundle = new Bundle();
				bundle.putString("com.prileza.host.HelpServiceName", settings.serviceNameField.getText().toString());
				bundle.putString("com.prileza.host.ProviderAddress", settings.providerAddressField.getText().toString());
				// The request type travels as the spinner's selected position, so the extra passed
				// in by loadExtras must use the same position numbering.
				bundle.putInt("com.prileza.host.HelpRequestType", settings.helpRequestTypeSpinner.getSelectedItemPosition());
				bundle.putString("com.prileza.host.description", settings.descriptionField.getText().toString());
				message.setData(bundle);
				settings.serviceBinder.getMessenger().send(message);
			} catch (RemoteException err) {
				WLog.v("HRQSettings: link dead", err);
			}
		}
	}

	/**
	 * Reads every field from the current intent's extras; onCreate and onNewIntent both call it,
	 * after the views have been looked up.
	 */
	private void loadExtras() {
		Bundle b = this.getIntent().getExtras();
		requestIndex = b.getInt("com.prileza.host.Index");
		serviceNameField.setText(b.getCharSequence("com.prileza.host.HelpServiceName"));
		providerAddressField.setText(b.getCharSequence("com.prileza.host.ProviderAddress"));
		helpRequestTypeSpinner.setSelection(b.getInt("com.prileza.host.HelpRequestType"));
		descriptionField.setText(b.getCharSequence("com.prileza.host.description"));
	}

	ServiceLink serviceBinder = ServiceLinkFactory.create(this, this);

	@Override
	public final void onConnected() {
		// empty
	}

	@Override
	public final void onBroadcast(String action, Bundle bundle) {
		if (action.equals("com.prileza.host.ACTION_HRQSETTINGS_CANCEL ")) {
		}
	}

	@Override
	public final IntentFilter getFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.prileza.host.ACTION_HRQSETTINGS_CANCEL ");
		return filter;
	}

	@Override
	public final void onDisconnected() {
		// empty
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Unlike the other screens in this group, the title is formatted with the company name
		// rather than the product name.
		setTitle(Branding.formatWithCompanyName(this, R.string.hrqsettins_label_branded));

		super.onCreate(bundle);
		setContentView(R.layout.hrqsettings);

		this.serviceNameField = (EditText) this.findViewById(R.id.serviceName);
		this.providerAddressField = (EditText) this.findViewById(R.id.providerAddress);
		this.helpRequestTypeSpinner = (Spinner) this.findViewById(R.id.helpRequestType);
		this.descriptionField = (EditText) this.findViewById(R.id.problemDescription);
		// The description field gets its own touch listener before the extras are loaded into it.
		this.descriptionField.setOnTouchListener(new ProblemDescriptionTouchListener(this));
		this.loadExtras();

		View button = this.findViewById(R.id.btnSave);
		button.setOnClickListener(this.buttonListener);
		button = this.findViewById(R.id.btnCancel);
		button.setOnClickListener(this.buttonListener);
		if (!this.serviceBinder.bind(true)) {
		}
	}

	@Override
	protected void onDestroy() {
		this.serviceBinder.unbind();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent first, since loadExtras reads getIntent() rather than the
		// argument.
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

	private View.OnClickListener buttonListener = new SaveSettingsClickListener(this);
}
