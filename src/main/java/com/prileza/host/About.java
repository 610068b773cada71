package com.prileza.host;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.host.purchase.VendingInitEvent;
import com.prileza.host.purchase.VendingPurchaseEvent;
import com.prileza.utils.IdentityUtils;

/**
 * About screen; shows version text and a license state that is filled in only after the service
 * broadcasts its status.
 */
public class About extends Activity implements ServiceListener
{
	ServiceLink	serviceLink = null;

	public void onEventMainThread(VendingInitEvent ev)
	{
		// Buttons depend on license fields set in onBroadcast; before that they would be computed
		// from defaults.
		if (statusReceived)
		{
			updatePerpetualButtons();
		}
	}

	private void setStatusIcon(int flag)
	{
		TextView license = (TextView)findViewById(R.id.license_status);

		// 1 is green, 2 is red, 3 is warning; any other value leaves the current icon unchanged.
		switch (flag)
		{
			case 1:
				license.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shield_green, 0, 0, 0);
				break;
			case 2:
				license.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shield_red, 0, 0, 0);
				break;
			case 3:
				license.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shield_warning, 0, 0, 0);
				break;
		}
	}

	private void setAboutText()
	{
		StringBuilder text = new StringBuilder();

		HostConfig.getInstance();
		text.append(HostConfig.getAppName());
		text.append("\n");
		text.append(HostConfig.getAppVersion());

		// Both sides are literals, and the lowercased text does not contain "rootless", so this
		// branch never runs as written.
		if ("netopAnystore".toLowerCase().contains("rootless"))
		{
			text.append(" -S"); // add just a letter for 'rootless'
		}

		// one empty line
		text.append("\n\n");
		
		text.append(HostConfig.getAppCopyrights());
		text.append("\n");
		text.append(HostConfig.getAppVendor());

		TextView about = (TextView)findViewById(R.id.about_text);
		about.setText(text.toString());
	}

	final void updateLicenseStatus()
	{
		TextView license = (TextView)findViewById(R.id.license_status);

		// Starts on the warning icon so every branch that does not set its own icon still shows
		// one.
		setStatusIcon(3);

		// A masked key that is not a cloud license counts as a local trial or perpetual key.
		if ((maskedLicense != null) && !myCloudLicense)
		{
			int statusResId = trialLicense ? R.string.about_license_status_trial_license_fmt :
											R.string.about_license_status_perpetual_fmt;
			String statusTxt = getString(statusResId, maskedLicense);
			license.setText(statusTxt);

			setStatusIcon(1);
			
			if (trialLicense && Branding.acceptsCloudSubscription(this))
			{
				updateWebConnectInfo();
			}
		}
		else if (Branding.acceptsCloudSubscription(this))
		{
			updateWebConnectInfo();
		}
		else if (Branding.isSubscriptionActive(this))
		{
			TextView licenseInfo = (TextView)findViewById(R.id.license_info_webconnect);
			TextView licenseStatus = (TextView)findViewById(R.id.license_status);

			com.prileza.host.license.AboutActions.refresh();
			int trialState = com.prileza.host.license.AboutActions.getTrialState();

			hideWebConnectButtons();

			// Trial state 1 is an active trial with days left, 2 is an expired trial; anything
			// else means no license.
			if (trialState == 1)
			{
				licenseStatus.setText(getString(R.string.about_license_status_trial_fmt, getResources().getQuantityString(R.plurals.days_remaining, com.prileza.host.license.AboutActions.getDaysRemaining(),
										Integer.toString(com.prileza.host.license.AboutActions.getDaysRemaining()))));
				setStatusIcon(1);
				licenseInfo.setText(R.string.about_license_info_trial_end_netop);
			}
			else if (trialState == 2)
			{
				licenseStatus.setText(R.string.about_license_status_trial_expired);
				setStatusIcon(2);
				licenseInfo.setText(R.string.about_license_info_trial_end_netop);
			}
			else
			{
				licenseStatus.setText(R.string.about_license_status_none);
				setStatusIcon(2);
			}

			licenseInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			license.setText(R.string.about_license_status_no_license_key);
			setStatusIcon(2);
		}
	}

	private void updateWebConnectInfo()
	{
		TextView licenseInfo = (TextView) findViewById(R.id.license_info_webconnect);
		TextView licenseStatus = (TextView) findViewById(R.id.license_status);

		String statusTxt = null;
		// statusTxt stays null when no domains are enabled, and the later branches rely on that to
		// decide between setup and use.
		if ((myCloudDomains != null) && (myCloudDomains.length != 0))
		{
			String domains = null;
			if ((myCloudDomains != null) && (myCloudDomains.length != 0))
			{
				String enclosure = getString(R.string.generic_enclosure);

				// Examples: one domain gives "'a'"; three give "'a', 'b' and 'c'", with the last
				// delimiter only before the final item.
				if (myCloudDomains.length == 1)
				{
					domains = enclosure + myCloudDomains[0] + enclosure;
				}
				else
				{
					StringBuilder buffer = new StringBuilder();

					for (int i = 0; i < myCloudDomains.length; i++)
					{
						if (i > 0)
						{
							int delimiterResId;

							if (i < myCloudDomains.length - 1)
							{
								delimiterResId = R.string.generic_enumeration_delimiter;
							}
							else
							{
								delimiterResId = R.string.generic_enumeration_last_delimiter;
							}
							buffer.append(getString(delimiterResId));
						}

						buffer.append(enclosure).append(myCloudDomains[i]).append(enclosure);
					}

					domains = buffer.toString();
				}

			}

			String domainMessage = getResources().getQuantityString(R.plurals.domain_enumeration, myCloudDomains.length);
			String domainInfo = domainMessage + ": " + domains;

			String companyName = getString(R.string.brand_company_name);

			String statusMessage = "";
			// Any poll status other than 1 appends a not-initialized note to the status text.
			if (pollStatus != 1)
			{
				statusMessage = getString(R.string.about_license_status_mycloud_not_initialized);
			}

			statusTxt = getString(R.string.about_license_status_webconnect_fmt,
									domainInfo, statusMessage);
		}

		com.prileza.host.license.AboutActions.refresh();
				int trialState = com.prileza.host.license.AboutActions.getTrialState();

		boolean haveStatusTxt = !TextUtils.isEmpty(statusTxt);

		// Both web connect buttons are hidden first so that only the branch below decides which
		// one reappears.
		hideWebConnectButtons();

		if (trialState == 1)
		{
			licenseStatus.setText(getString(R.string.about_license_status_trial_fmt,
									getResources().getQuantityString(R.plurals.days_remaining, com.prileza.host.license.AboutActions.getDaysRemaining(),
										Integer.toString(com.prileza.host.license.AboutActions.getDaysRemaining()))));
			
			setStatusIcon(1);

			if (haveStatusTxt && (pollStatus == 1))
			{
				showWebConnectUse();
			}
			else
			{
				showWebConnectSetup();
			}

			licenseInfo.setText(R.string.about_license_info_trial_choice);
		}
		else if (trialLicense && (maskedLicense != null))
		{
			// Equivalent to "no status text, or poll status not 1"; with a working cloud
			// connection nothing is shown here.
			if ((haveStatusTxt && (pollStatus != 1)) || !haveStatusTxt)
			{
				licenseInfo.setText(R.string.about_license_info_trial_choice);
				showWebConnectSetup();
			}
		}
		else if (trialState == 2)
		{
			licenseStatus.setText(R.string.about_license_status_trial_expired);
			setStatusIcon(2);

			if (haveStatusTxt && (pollStatus == 1))
			{
				showWebConnectUse();
			}
			else
			{
				showWebConnectSetup();
			}

			licenseInfo.setText(R.string.about_license_info_trial_choice);
		}
		else
		{
			if (haveStatusTxt)
			{
				licenseStatus.setText(statusTxt);
				if (pollStatus == 1)
				{
					setStatusIcon(1);
				}
				else
				{
					setStatusIcon(3);
				}
			}
			else
			{
				licenseStatus.setText(R.string.about_license_status_none);
				setStatusIcon(2);
			}

			// Setup is offered when no domain is configured or when poll status is 2.
			if (!haveStatusTxt || (pollStatus == 2))
			{
				showWebConnectSetup();
			}

			if (haveStatusTxt)
			{
				String msg = getString(R.string.about_license_info_webconnect_requirement);
				licenseInfo.setText(msg);
			}
			else
			{
				String msg = getString(R.string.about_license_info_webconnect_choice_fmt,
										getString(R.string.brand_company_name));
				licenseInfo.setText(msg);

				TextView licenseInfoWebConnect = (TextView)findViewById(R.id.license_status_webconnect);
				licenseInfoWebConnect.setText(R.string.about_license_status_no_webconnect);
			}
		}

		licenseInfo.setVisibility(View.VISIBLE);

		findViewById(R.id.license_info_perpetual).setVisibility(View.VISIBLE);
	}

	private void updatePerpetualButtons()
	{
		// False only for a non-trial local key; trials and missing keys still get the purchase and
		// serial buttons.
		boolean viableLicense = !((maskedLicense != null) && !myCloudLicense) || trialLicense;

		Button vending = (Button)findViewById(R.id.license_setup_perpetual_vending);
		// The shop button needs both a viable license and vending support, which is decided once
		// in onCreate.
		vending.setVisibility(viableLicense && vendingAvailable ? View.VISIBLE : View.GONE);

		Button perpetual = (Button)findViewById(R.id.license_setup_perpetual_serial);
		perpetual.setVisibility(viableLicense ? View.VISIBLE : View.GONE);

		if (viableLicense)
		{
			if (vendingAvailable)
			{
				vending.setText(R.string.about_license_setup_perpetual_shop);
				vending.setOnClickListener(new AboutClickListener(this));
			}

			perpetual.setText(R.string.about_license_setup_perpetual);
			perpetual.setOnClickListener(new AboutActionClickListener(this));
		}
	}

	/**
	 * Filled from the broadcast extras; stays 0 until the first cloud status arrives.
	 */
	private int			pollStatus = 0;

	private void showWebConnectSetup()
	{
		View v = findViewById(R.id.license_setup_webconnect);

		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new AboutButtonListener(this));
	}

	private void showWebConnectUse()
	{
		View v = findViewById(R.id.license_use_webconnect);

		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new AboutClickListener2(this));
	}

	private void hideWebConnectButtons()
	{
		findViewById(R.id.license_use_webconnect).setVisibility(View.GONE);
		findViewById(R.id.license_setup_webconnect).setVisibility(View.GONE);
	}

	void startLicenseSetup()
	{
		// new task, excluded from recents
		startActivity(new Intent(this, License.class).addFlags(276824064));
	}

	void startWebConnectSetup()
	{
		com.prileza.host.license.AboutActions.refresh();
		int trialState = com.prileza.host.license.AboutActions.getTrialState();
		// An existing trial, running or expired, is removed once web connect setup succeeds.
		boolean deleteTrial = trialState == 1 || trialState == 2;

		// new task, excluded from recents
		startActivity(new Intent(this, WebConnectSetup.class).addFlags(276824064)
				.putExtra("isDeleteTrialOnSuccess", deleteTrial));
	}

	static void postAboutRequest()
	{
		EventBus.getDefault().post(new VendingPurchaseEvent());
	}

	private String[]	myCloudDomains;
	private String		maskedLicense;
	private boolean		myCloudLicense;
	private boolean		vendingAvailable;
	private boolean		trialLicense;
	private boolean		statusReceived;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The link is created before the rest of setup because onDestroy, onPause and onResume all
		// use it without a null check.
		serviceLink = ServiceLinkFactory.create(this, getParent());
		
		Bundle extras = getIntent().getExtras();

		// Intent extras are merged into the saved state so later code sees one bundle. An intent
		// without extras leaves the saved state as it is.
		if (savedInstanceState == null)
		{
			savedInstanceState = extras;
		}
		else if (extras != null)
		{
			savedInstanceState.putAll(extras);
		}

		super.onCreate(savedInstanceState);

		vendingAvailable = IdentityUtils.isHostActive() && Branding.allowsCloudAccess(this);

		setContentView(R.layout.about);
		setAboutText();
		// Binding triggers onConnected, which sends message 85 to request the status broadcast
		// that fills this screen.
		serviceLink.bind(true);
		
		// Registers for event bus callbacks such as onEventMainThread; this must be balanced by
		// the unregister call in onDestroy.
		EventBus.getDefault().registerSticky(this);
	}
	
	@Override
	public final void onBroadcast(String action, Bundle extras)
	{
		// Only the cloud status action is handled here, even though the filter also accepts
		// ACTION_ABOUT_STATUS.
		if (action.equals("com.prileza.host.ACTION_ABOUT_MYCLOUD_STATUS"))
		{
			pollStatus = extras.getInt("pollStatus", 0);

			// The layout is inflated again so that views hidden or shown by an earlier status are
			// reset before redrawing.
			setContentView(R.layout.about);
			setAboutText();

			HostConfig.getInstance();
			this.maskedLicense = HostConfig.getAppMaskedLicense();
			this.myCloudDomains = HostConfig.getEnabledMyCloudDomains();
			this.myCloudLicense = HostConfig.isLicenseMyCloud();
			this.trialLicense = HostConfig.isLicenseTrial();

			// Set before the updates so that later vending events refresh the buttons.
			this.statusReceived = true;

			updateLicenseStatus();
			updatePerpetualButtons();
		}
	}
	
	@Override
	public final IntentFilter getFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.prileza.host.ACTION_ABOUT_STATUS");
		filter.addAction("com.prileza.host.ACTION_ABOUT_MYCLOUD_STATUS");
		
		return filter;
	}
	
	@Override
	public final void onDisconnected()
	{
		
	}
	
	@Override
	public final void onConnected()
	{
		// Without a messenger nothing is requested, and the screen keeps only the version text.
		if (serviceLink.getMessenger() != null)
		{
			Message msg;
			try
			{
				msg = Message.obtain(null, 85);
				serviceLink.getMessenger().send(msg);
			}
			catch (RemoteException e)
			{
				
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		
		serviceLink.unbind();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The parent must be a Host; the cast fails if this activity is started on its own.
		if (((Host)getParent()).isMenuKey(keyCode))
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (((Host)getParent()).performMenuKeyAction(keyCode))
		{
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onPause()
	{
		// The receiver is active only between onResume and onPause, so broadcasts sent while
		// paused are lost until the next request.
		serviceLink.unregisterReceiver();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		serviceLink.registerReceiver();

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification id 13887 and the license status notification whenever this screen is
		// shown.
		nm.cancel(13887);

		LicenseStatusNotifier.cancelNotification(this);
	}
}
