/*
 * Runs the tabbed main screen of the host app and acts as the user-facing side of a background
 * host service. It binds that service through hostServiceConnection and drives it by sending
 * numbered Message codes over its Messenger. Service broadcasts and web-config status callbacks
 * come back through onBroadcast and onWebConfigStatus, and they update the menu and show dialogs.
 * Static factory methods build intents that relaunch this activity with boolean extras, and
 * onConnected turns each extra into a one-shot action once the link is up. The static flags
 * sResumeServiceInitialization and rcbridgeInstalledFromMainActivity coordinate resuming service
 * initialization after the add-on install flow, and vending events from EventBus drive the
 * purchase flow.
 */
package com.prileza.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.netop.host.v10.R;
import com.prileza.app.CurrentApplication;
import com.prileza.host.enterprise.EnterpriseHelper;
import com.prileza.host.license.MarketLicenseChecker;
import com.prileza.host.purchase.VendingCheckedEvent;
import com.prileza.host.purchase.VendingFailureEvent;
import com.prileza.host.purchase.VendingHelper;
import com.prileza.host.purchase.VendingInitEvent;
import com.prileza.host.purchase.VendingPurchaseEvent;
import com.prileza.utils.IdentityUtils;
import com.prileza.utils.PlatformKeyChecker;
import com.prileza.utils.common.WLog;

import java.io.File;
import java.util.HashMap;

public class Host extends TabActivity implements OnTabChangeListener,
		ServiceListener {
	/**
	 * Maps a tab activity's class name to its tab index for the EXTRA_TAB_NAME extra read in
	 * onResume. The indexes must follow the order in which onCreate adds the tabs.
	 */
	static final HashMap<String, Integer> tabIndexByName = new HashMap<String, Integer>();

	/**
	 * Marks that service initialization is waiting on the add-on install flow. It is set by
	 * waitRcBridgeInstalled and by dialog 21, and it is consumed (reset to false) by
	 * resumeHostServiceInitialization or onDialogDismiss, either of which then sends message 238
	 * or 240.
	 */
	static boolean sResumeServiceInitialization;

	/**
	 * resumeHostServiceInitialization sends its message only when this and
	 * sResumeServiceInitialization are both true. It clears this flag even when the other one is
	 * false.
	 */
	static boolean rcbridgeInstalledFromMainActivity;

	/**
	 * Cache for isPlatformKeySdk. It stays null until the certificate name is first checked and
	 * then holds the result for the life of the process.
	 */
	private static Boolean platformKeySdk;

	/**
	 * One bridge shared by every instance. onResume passes it to WebConfigService.start and
	 * attaches the current activity with setHost, and onPause detaches it.
	 */
	private static HostCallbackBridge hostCallback;

	AlertDialog addToMyCloudDialog;
	VendingHelper vendingHelper;
	/**
	 * Holds a VendingInitEvent that arrived while there was no service messenger. onConnected
	 * replays it once the link is up.
	 */
	private VendingInitEvent pendingVendingInit;

	/**
	 * Uses this activity as both its context and its listener, so onConnected, onDisconnected,
	 * onBroadcast and getFilter are its callbacks. Callers treat a null getMessenger() as meaning
	 * there is no service link.
	 */
	ServiceLink hostServiceConnection = ServiceLinkFactory
			.create(this, this);

	/**
	 * Last value from an ACTION_HOST_STATUS broadcast. onPrepareOptionsMenu maps it to menu
	 * visibility, and the Exit item treats 0 and 4100 as stopped.
	 */
	private int hostStatus = 0;
	/**
	 * Set when Exit is chosen while the host is not stopped. The next status broadcast of 4100
	 * then finishes the activity. The flag survives recreation through the saved state.
	 */
	private boolean waitForExit = false;
	/**
	 * True while an automatic host start is still owed. It is cleared once openAppHostIfConfigured
	 * is attempted, and also when an intent extra takes over onConnected. A canceled device-admin
	 * request sets it again when there is no link.
	 */
	private boolean scheduledStart = true;
	/**
	 * Set by onResume and cleared by web-config status 0. While it is true, onConnected does not
	 * perform the scheduled start, so after a resume the start normally waits for status 0.
	 */
	private boolean sentResume = false;
	private ProgressDialog progressDialog = null;
	private AlertDialog retryDialog = null;
	AlertDialog messageDialog = null;
	private Menu optionsMenu = null;
	/**
	 * Watches for the add-on package being added. onDestroy stops it.
	 */
	PackageAddedReceiverRegistrar rcbridgeAddedReceiver = new PackageAddedReceiverRegistrar();

	static {
		// Indexes follow the order of the addTab calls in onCreate: Home, HelpRequest, History,
		// About.
		tabIndexByName.put(MainView.class.getName(), 0);
		tabIndexByName.put(HelpRequest.class.getName(), 1);
		tabIndexByName.put(History.class.getName(), 2);
		tabIndexByName.put(About.class.getName(), 3);
		sResumeServiceInitialization = false;
		rcbridgeInstalledFromMainActivity = false;
		platformKeySdk = null;
		hostCallback = new HostCallbackBridge();
	}

	// Returns the local file URI of a finished download, or null if it failed.
	static Uri getDownloadedFileUri(DownloadManager manager, Long id) {
		Uri result = null;
		// Filters the query to the single download with this id, so at most one row is expected.
		Cursor cursor = manager.query(new DownloadManager.Query()
				.setFilterById(id.longValue()));
		// A null cursor, a missing row and a status other than STATUS_SUCCESSFUL all fall through
		// with result still null.
		if (cursor == null) {
			WLog.w("Host: failed to create cursor");
		} else if (!cursor.moveToFirst()) {
			WLog.w("Host: download not found");
		} else {
			int status = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status != DownloadManager.STATUS_SUCCESSFUL) {
				WLog.w("Host: download failed, status: " + status);
			} else {
				String path;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					path = cursor.getString(cursor
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				} else {
					path = "file://"
							+ cursor.getString(cursor
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				}
				WLog.v("Host: downloaded file path: " + path);
				result = Uri.parse(path);
			}
		}
		// The cursor is closed on every path that obtained one, including the failure branches.
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Posts an auto-cancelling notification whose tap opens this activity on the About tab.
	 * onResume looks up the About class name in tabIndexByName and gets index 3.
	 */
	public static void showTrialNotification(Context context) {
		logHostEvent("createTrialNotification");
		VendingHelper.markTrialShown();

		Intent toLaunch = new Intent(context, Host.class);
		toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		toLaunch.putExtra("com.prileza.host.EXTRA_TAB_NAME",
				About.class.getName());

		String notificationMsg = Branding.formatWithProductName(context,
				R.string.license_trial_started_notification_fmt);

		Notification n = new Notification(R.drawable.ic_notification_trial,
				notificationMsg, System.currentTimeMillis());

		n.flags |= Notification.FLAG_AUTO_CANCEL;
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
		// activity, so the tap always carries the current extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				toLaunch, PendingIntent.FLAG_CANCEL_CURRENT);
		n.setLatestEventInfo(context,
				context.getString(R.string.brand_product_name),
				notificationMsg, contentIntent);
		// Uses a fixed id, so posting again replaces the earlier trial notification instead of
		// adding a second one.
		License.getNotificationManager(context).notify(13887, n);
	}

	/**
	 * Adds marketLicenseError to the caller's bundle, which is modified in place, and relaunches
	 * this activity. onConnected then shows dialog 16 with these same extras, so the bundle is
	 * where onCreateDialog reads marketLicenseErrorText and the retry and purchase flags.
	 */
	public static void onMarketLicenseError(Context context, Bundle bundle) {
		logHostEvent("onMarketLicenseError");
		Intent intent = new Intent(context, Host.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		bundle.putBoolean("marketLicenseError", true);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * onConnected later reads checkMarketLicense and marketNewTrial from this intent. With
	 * viaNotification the intent is only attached to a status notification and nothing starts
	 * until the user taps it.
	 */
	public static void startMarketLicenseCheck(Context context,
			boolean newTrial, boolean viaNotification) {
		logHostEvent("startMarketLicenseCheck");
		Intent intent = new Intent(context, Host.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bundle = new Bundle();
		bundle.putBoolean("checkMarketLicense", true);
		if (newTrial) {
			bundle.putBoolean("marketNewTrial", true);
		}
		intent.putExtras(bundle);

		if (viaNotification) {
			LicenseStatusNotifier.showNotification(context, intent);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Device-admin rights are dropped before the system uninstall screen opens, because Android
	 * refuses to uninstall a package that is an active device administrator.
	 */
	static void uninstallHost(Host host) {
		logHostEvent("uninstallHost");
		EnterpriseHelper.getInstance(host).removeAdmin();
		Intent intent = new Intent(Intent.ACTION_DELETE);
		host.getPackageManager();
		intent.setData(Uri.parse("package:" + host.getPackageName()));
		host.startActivity(intent);
	}

	static void log(String message) {
		logHostEvent(message);
	}

	/**
	 * Returns false only when the system downloads provider is disabled. The store paths and the
	 * direct download path both return true without waiting for an outcome.
	 */
	public static boolean installRcBridge(Context context, PackageAddedReceiverRegistrar rcBridgePackageAddedReceiverRegistrar, Class afterInstallActivity) {
		logHostEvent("installRcbridge");
		final String rcBridgePackageName = IdentityUtils
				.getRcBridgePackageName(HostApplication.getAppContext(),
						true);

		int deployment = PlatformKeyChecker.getPlatformDeployment(context);
		// Deployment codes 4 and 2 open the add-on's page through a store URI. In both cases the
		// package-added watcher is started before the store opens, so an install that finishes
		// while the user is away is still caught.
		if (deployment == 4) {
			Host.waitRcBridgeInstalled(context, rcBridgePackageName, rcBridgePackageAddedReceiverRegistrar, afterInstallActivity);
			context.startActivity(new Intent(Intent.ACTION_VIEW)
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
					.setData(
							Uri.parse("samsungapps://ProductDetail/"
									+ rcBridgePackageName)));
		} else if (deployment == 2) {
			Host.waitRcBridgeInstalled(context, rcBridgePackageName, rcBridgePackageAddedReceiverRegistrar, afterInstallActivity);
			context.startActivity(new Intent(Intent.ACTION_VIEW)
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
					.setData(
							Uri.parse("market://details?id="
									+ rcBridgePackageName)));
		} else {
			int state = context
					.getPackageManager()
					.getApplicationEnabledSetting(
							"com.android.providers.downloads");
			// Any of the three disabled states means DownloadManager cannot run, so nothing is
			// enqueued and the caller gets false.
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
					|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
				return false;
			}

			String rcbridgeApkName = IdentityUtils
					.getRcBridgeApkName(HostApplication
							.getAppContext());
			Toast.makeText(HostApplication.getAppContext(),
					R.string.rcbridge_downloading_started,
					Toast.LENGTH_LONG).show();

			String link = "https://downloads.example/rsm/Content/installers/RcBridge/"
					+ rcbridgeApkName;
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
			request.setTitle(context.getResources().getString(
					R.string.rcbridge_package_title));
			// The media scanner and completion notification options are only set on Honeycomb and
			// later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, rcbridgeApkName);

			File downloadFile = new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), rcbridgeApkName);
			// A file with the same name left by an earlier download is removed before enqueueing.
			// A failed delete is only logged and the download still starts.
			if (downloadFile.exists()) {
				try {
					downloadFile.delete();
				} catch (Exception ex) {
					WLog.v(
							"Host: failed to delete file before download, path: "
									+ downloadFile.getAbsolutePath(), ex);
				}
			}

			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			// The returned id is handed to ApkDownloadReceiver so that, out of all
			// ACTION_DOWNLOAD_COMPLETE broadcasts, it can pick out this download, for example with
			// getDownloadedFileUri.
			Long id = manager.enqueue(request);
			context.registerReceiver(new ApkDownloadReceiver(id, manager,
					rcBridgePackageName, rcBridgePackageAddedReceiverRegistrar, afterInstallActivity),
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}

		return true;
	}

	/**
	 * Builds the intent that makes onConnected show dialog 17.
	 */
	public static Intent createNeighborErrorIntent(Context context) {
		Intent it = new Intent(context, Host.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bundle = new Bundle();
		bundle.putBoolean("neighborCheckError", true);
		it.putExtras(bundle);

		return it;
	}

	/**
	 * Sets sResumeServiceInitialization before starting the registrar, so that the resume or
	 * dismiss path sends the initialization message once the add-on arrives.
	 */
	static void waitRcBridgeInstalled(Context context,
			String packageName,
			PackageAddedReceiverRegistrar packageAddedReceiverRegistrar, Class toLaunchOnInstall) {
		logHostEvent("waitRcBridgeInstalled");
		sResumeServiceInitialization = true;
		packageAddedReceiverRegistrar.start(context, packageName, toLaunchOnInstall);
	}

	private static void logHostEvent(String string) {
		WLog.v("Host: " + string);
	}

	/**
	 * Builds the intent that makes onConnected show dialog 21, the add-on download prompt.
	 */
	public static Intent getRcBridgeCheckErrorIntent(Context context) {
		logHostEvent("getStartWithRcbridgeRequired");

		Intent intent = new Intent(context, Host.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bundle = new Bundle();
		bundle.putBoolean("rcbridgeCheckError", true);
		intent.putExtras(bundle);

		return intent;
	}

	/**
	 * Only one progress dialog exists at a time: an earlier one is dismissed and replaced.
	 * Cancelling it goes to HostCancelListener.
	 */
	private void showProgressDialog(String message) {
		logHostEvent("showWebConfigProgressDialog");
		if (progressDialog != null) {
			hideProgressDialog();
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.app_name));
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new HostCancelListener(this));
		progressDialog.show();
	}

	/**
	 * Builds the intent that makes onConnected request screen capture with request code 47.
	 * onActivityResult forwards the outcome to the service as message 270.
	 */
	public static Intent getMediaProjectionIntent(Context context) {
		logHostEvent("getStartMediaProjection");
		final Intent result = new Intent(context, Host.class);
		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bundle = new Bundle();
		bundle.putBoolean("askMediaProjection", true);
		result.putExtras(bundle);

		return result;
	}

	/**
	 * Replaces any earlier retry dialog. Retry, cancel and back-cancel each have their own
	 * listener.
	 */
	private void showRetryDialog(String message) {
		logHostEvent("showWebConfigRetryDialog");
		if (retryDialog != null) {
			hideRetryDialog();
		}

		retryDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setPositiveButton(R.string.webRetry_retry,
						new HostWebConfigStartListener(this))
				.setNegativeButton(R.string.webRetry_cancel,
						new HostWebConfigStopListener(this))
				.setOnCancelListener(new HostWebConfigCancelListener(this))
				.setMessage(message).create();
		retryDialog.show();
	}

	/**
	 * Arms the second condition checked by resumeHostServiceInitialization. Always returns true.
	 */
	static boolean markRcbridgeInstalledFromMainActivity() {
		rcbridgeInstalledFromMainActivity = true;
		return true;
	}

	/**
	 * Drops a pending resume so that neither resumeHostServiceInitialization nor onDialogDismiss
	 * sends message 238 or 240. Always returns false.
	 */
	static boolean clearResumeServiceInitialization() {
		sResumeServiceInitialization = false;
		return false;
	}

	private static boolean isPlatformKeySdk() {
		logHostEvent("platformKeyIsSdk");
		boolean result;
		// Once computed, the cached value is reused and the certificate name is never read again.
		if (platformKeySdk != null) {
			result = platformKeySdk;
		} else {
			platformKeySdk = new Boolean(TextUtils.equals(PlatformKeyChecker.getPlatformCertName(
					CurrentApplication.getAppContext(), false), "sdk"));
			WLog.v("HostTabs: Running SDK key: " + platformKeySdk);
			result = platformKeySdk;
		}

		return result;
	}

	/**
	 * Sends message 238 on an SDK-key platform and 240 otherwise, only when both static flags are
	 * set. Both flags are cleared before the send, so the message goes at most once even if the
	 * send fails. Returns true only when the send succeeded.
	 */
	private boolean resumeHostServiceInitialization() {
		logHostEvent("Host::onResume, sResumeServiceInitialization = "
				+ sResumeServiceInitialization);
		logHostEvent("Host::onResume, rcbridgeInstalledFromMainActivity = "
				+ rcbridgeInstalledFromMainActivity);

		boolean resumeInitPerformed = false;
		if (!rcbridgeInstalledFromMainActivity) {
		} else {
			rcbridgeInstalledFromMainActivity = false;

			if (!sResumeServiceInitialization) {
			} else {
				sResumeServiceInitialization = false;

				Message msg = Message.obtain(null, isPlatformKeySdk() ? 238 : 240);
				try {
					hostServiceConnection.getMessenger().send(msg);
					resumeInitPerformed = true;
				} catch (RemoteException e) {
					WLog.v("Error in resumeHostServiceInitialization: "
							+ e.toString());
				}
			}
		}

		return resumeInitPerformed;
	}

	/**
	 * Sends message 1, the same code the Start menu item sends, when the startAtLoad flag is on.
	 * An intent marked from_notification skips the automatic start.
	 */
	private void openAppHostIfConfigured() {
		logHostEvent("openAppHostIfConfigured");
		try {
			HostConfig.getInstance();
			boolean startHostOnAppStartup = HostConfig.getStartupFlags().startAtLoad;
			Intent intent = getIntent();
			boolean isOpenedFromNotification = intent.getBooleanExtra(
					"from_notification", false);
			if ((startHostOnAppStartup) && (!isOpenedFromNotification)) {
				logHostEvent("HostTabs: Starting HostService on activity start");
				Message msg = Message.obtain(null, 1);
				hostServiceConnection.getMessenger().send(msg);
			}
		} catch (RemoteException e) {
			WLog.v("HostTabs: link dead", e);
		}
	}

	/**
	 * Safe to call with no dialog showing. The field always ends up null so that
	 * showProgressDialog builds a fresh dialog.
	 */
	private void hideProgressDialog() {
		logHostEvent("hideWebConfigProgressDialog");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = null;
	}

	private void hideRetryDialog() {
		if (retryDialog != null) {
			retryDialog.dismiss();
		}

		retryDialog = null;
	}

	/**
	 * Runs each time the service link comes up. At most one intent action is handled per call,
	 * chosen in this order: checkMarketLicense, marketLicenseError, neighborCheckError,
	 * rcbridgeCheckError, askMediaProjection. Each action removes its extra so a later reconnect
	 * does not repeat it, and each sets scheduledStart false so the automatic start is skipped.
	 */
	@Override
	public final void onConnected() {
		logHostEvent("onRequestInfo");
		if (hostServiceConnection.getMessenger() == null) {
			WLog.v("HostTabs: cannot resume without service");
		} else {
			resumeHostServiceInitialization();

			Intent it = getIntent();
			logHostEvent("startMarketCheckIfRequired");
			Bundle extras = it.getExtras();
			if (extras != null) {
				if (extras.getBoolean("checkMarketLicense", false)) {
					logHostEvent("HostTabs: starting market check");
					// A helper retained across a configuration change, or created by a purchase
					// event, is reused rather than started again.
					if (vendingHelper == null) {
						boolean marketNewTrial = extras.getBoolean(
								"marketNewTrial", false);
						logHostEvent("HostTabs: start init vending "
								+ ((marketNewTrial) ? ", new trial" : ""));
						vendingHelper = new VendingHelper(this,
								hostServiceConnection.getMessenger());
						vendingHelper.startInit(marketNewTrial);
					}

					// Both extras are removed from the activity's own intent so that a later
					// reconnect does not start a second check.
					getIntent().removeExtra("checkMarketLicense");
					getIntent().removeExtra("marketNewTrial");
					scheduledStart = false;
					MarketLicenseChecker.startCheck(this,
							VendingHelper.getDefaultProductId(),
							hostServiceConnection.getMessenger());
				} else if (extras.getBoolean("marketLicenseError", false)) {
					logHostEvent("HostTabs: starting license dialog");

					getIntent().removeExtra("marketLicenseError");
					scheduledStart = false;
					showDialog(16, extras);
				} else if (extras.getBoolean("neighborCheckError", false)) {
					logHostEvent("HostTabs: starting neighbor dialog");

					getIntent().removeExtra("neighborCheckError");
					scheduledStart = false;
					showDialog(17, extras);
				} else if (extras.getBoolean("rcbridgeCheckError", false)) {
					logHostEvent("HostTabs: starting rcbridge dialog");

					getIntent().removeExtra("rcbridgeCheckError");
					scheduledStart = false;
					showDialog(21, extras);
				} else if (extras.getBoolean("askMediaProjection", false)) {
					logHostEvent("HostTabs: starting neighbor dialog");

					getIntent().removeExtra("askMediaProjection");
					scheduledStart = false;
					logHostEvent("startProjectionManagerActivity");

					MediaProjectionManager mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
					startActivityForResult(
							mProjectionManager.createScreenCaptureIntent(),
							47);
				}
			}

			logHostEvent("continueVendingCheckIfRequired");
			// The field is cleared before replaying, so the replayed handler can store the event
			// again if the link is gone once more.
			if (pendingVendingInit != null) {
				VendingInitEvent event = pendingVendingInit;
				pendingVendingInit = null;

				if (hostServiceConnection.getMessenger() != null) {
					onEventMainThread(event);
				}
			}

			try {
				// Message 4 goes out on every connection, before the decision about the automatic
				// start.
				Message msg = Message.obtain(null, 4);
				hostServiceConnection.getMessenger().send(msg);
				// The automatic start runs here only while it is still owed and no resume is
				// pending. Otherwise it waits for web-config status 0.
				if ((!scheduledStart) || sentResume) {
				} else {
					scheduledStart = false;
					openAppHostIfConfigured();
				}
			} catch (RemoteException e) {
				WLog.v("HostTabs: link dead", e);
			}
		}
	}

	@Override
	public final void onBroadcast(String action, Bundle params) {
		logHostEvent("onHostServiceMessage");

		if (action.equals("com.prileza.host.ACTION_HOST_STATUS")) {
			hostStatus = params.getInt("newHostStatus");
			// Status 4100 finishes the activity only after Exit set waitForExit. Any other status
			// refreshes the action-bar menu so onPrepareOptionsMenu can reapply visibility.
			if ((hostStatus == 4100) && (waitForExit)) {
				finish();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				invalidateOptionsMenu();
			}
		} else if (action
				.equals("com.prileza.host.ACTION_GET_DEVICE_ADMIN")) {
			// Asks the user to grant device-admin rights with request code 3. A cancel comes back
			// through onActivityResult.
			Intent activateAdminIntent = EnterpriseHelper.createAddAdminIntent(
					this,
					getString(R.string.edm_receiver_explanation_fmt,
							getString(R.string.brand_company_name)));
			EnterpriseHelper.refreshDeviceAdmin(this);
			startActivityForResult(activateAdminIntent, 3);
		} else if (action
				.equals("com.prileza.host.ACTION_LICENSE_DIALOG")) {
			// A reason in the params produces error dialog 10. Without one, the broadcast is taken
			// as success and only a toast is shown.
			if ((params != null) && (params.containsKey("reason"))) {
				showDialog(10, params);
			} else {
				Toast.makeText(this, R.string.license_success,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * True only on Honeycomb and later, for the menu key, once a menu exists.
	 */
	public final boolean isMenuKey(int keyCode) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& (keyCode == KeyEvent.KEYCODE_MENU) && (optionsMenu != null);
	}

	@Override
	public final IntentFilter getFilter() {
		logHostEvent("createIntentFilter");

		IntentFilter filter = new IntentFilter();

		filter.addAction("com.prileza.host.ACTION_HOST_STATUS");
		filter.addAction("com.prileza.host.ACTION_GET_DEVICE_ADMIN");
		filter.addAction("com.prileza.host.ACTION_LICENSE_DIALOG");

		return filter;
	}

	/**
	 * On Honeycomb and later, routes the hardware menu key to the overflow item and returns true
	 * so the caller does not handle the key itself.
	 */
	public final boolean performMenuKeyAction(int keyCode) {
		boolean callerWillHandle = false;

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& (keyCode == KeyEvent.KEYCODE_MENU)
				&& (optionsMenu != null)) {
			optionsMenu.performIdentifierAction(R.id.menu_overflow, 0);
			callerWillHandle = true;
		}

		return callerWillHandle;
	}

	@Override
	public final void onDisconnected() {
		logHostEvent("onHostServiceDisconnected");
	}

	/**
	 * Statuses 2 and 3 keep the progress dialog, and 4 and 5 keep the retry dialog. Any other
	 * status hides that dialog first. For example, status 4 hides the progress dialog and rebuilds
	 * the retry dialog with the save text. Statuses outside 0 and 2 through 7 only hide dialogs.
	 */
	public final void onWebConfigStatus(int status) {
		logHostEvent("HostTabs: New WebConfigService status: " + status);

		if ((status != 2) && (status != 3)) {
			hideProgressDialog();
		}

		if ((status != 4) && (status != 5)) {
			hideRetryDialog();
		}

		// Status 0 clears sentResume and, when linked, performs the automatic start that
		// onConnected deferred.
		if (status == 0) {
			sentResume = false;
			logHostEvent("appHostOpenOrSchedule");
			if ((hostServiceConnection.getMessenger() != null)
					&& (scheduledStart)) {
				scheduledStart = false;
				openAppHostIfConfigured();
			}
		} else if (status == 2) {
			showProgressDialog(getString(R.string.webProgress_download));
		} else if (status == 3) {
			showProgressDialog(getString(R.string.webProgress_cancel));
		} else if (status == 4) {
			showRetryDialog(getString(R.string.webRetry_save));
		} else if (status == 5) {
			showRetryDialog(getString(R.string.webRetry_download));
		} else if (status == 6) {
			Toast.makeText(this,
					getString(R.string.hostTabs_download_aborted),
					Toast.LENGTH_SHORT).show();
		} else if (status == 7) {
			Toast.makeText(this,
					R.string.hostTabs_download_successfully, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the pending resume message, 238 or 240, when one is owed. The flag is cleared even if
	 * the send throws, so the attempt is made once.
	 */
	protected final void onDialogDismiss() {
		logHostEvent("onDialogDismiss");

		if (sResumeServiceInitialization) {
			Message msg = Message.obtain(null, isPlatformKeySdk() ? 238 : 240);
			try {
				hostServiceConnection.getMessenger().send(msg);
			} catch (RemoteException e) {
				WLog.v("Host: error while send MSG_RCBRIDGE_DOWNLOAD_RESULT "
						+ e.toString());
			}

			sResumeServiceInitialization = false;
		}
	}

	/**
	 * Shows message dialog 22. onPrepareDialog copies the header and message from this bundle into
	 * messageDialog.
	 */
	public final void showRcBridgeDownloadFailed() {
		final String message = getString(R.string.rcbridge_downloading_failed);
		final String title = getString(R.string.rcbridge_package_title);

		logHostEvent("showMessageDialog");
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putString("header", title);
		showDialog(22, bundle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logHostEvent("onActivityResult");
		// A vending result is passed to the superclass only when the helper does not handle it.
		// Other request codes never reach the superclass.
		if ((requestCode == 42) && (vendingHelper != null)
				&& (vendingHelper.isStarted())) {
			if (!vendingHelper.handleActivityResult(requestCode, resultCode,
					data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		if (requestCode == 47) {
			logHostEvent("sendMediaProjectionResult");
			if (hostServiceConnection.getMessenger() == null) {
			} else {
				try {
					Message msg = Message.obtain(null, 270);
					// The capture result code travels in arg1 and the result Intent in obj.
					msg.arg1 = resultCode;
					msg.obj = data;
					hostServiceConnection.getMessenger().send(msg);
				} catch (RemoteException e) {
					WLog.v("HostTabs: link dead", e);
				}
			}
		} else if (requestCode == 3) {
			// If the admin request was canceled and there is no link, the automatic start is owed
			// again. With a link, message 200 is sent instead.
			if (resultCode == Activity.RESULT_CANCELED) {
				if (hostServiceConnection.getMessenger() == null) {
					scheduledStart = true;
				} else {
					try {
						Message msg = Message.obtain(null, 200);
						hostServiceConnection.getMessenger().send(msg);
					} catch (RemoteException e) {
						WLog.v("HostTabs: link dead", e);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logHostEvent("onCreate");
		HostConfig.getInstance().toString();
		hostServiceConnection.setTag("HostTabs");
		// The service is bound first, so onConnected can arrive while the tabs are being set up.
		hostServiceConnection.bind(false);
		logHostEvent("disableErrorServiceStartupNotification");
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(868);

		TabHost tabHost = getTabHost();

		// Tabs are built only when the widget has none, so the four setup blocks never run twice
		// on the same widget.
		if (tabHost.getTabWidget().getTabCount() <= 0) {
			logHostEvent("HostTabs: OnInitialized() called, creating tabs...");
			Resources res = getResources();
			Intent intent = new Intent().setClass(this, MainView.class);
			// Each tab's intent receives a copy of the saved state so the tab activities can
			// restore themselves.
			if (savedInstanceState != null) {
				intent.putExtras(savedInstanceState);
			}
			TabSpec spec = tabHost.newTabSpec("Home").setIndicator("",
					res.getDrawable(R.drawable.ic_home)).setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, HelpRequest.class);
			if (savedInstanceState != null) {
				intent.putExtras(savedInstanceState);
			}
			spec = tabHost.newTabSpec("HelpRequest").setIndicator("",
					res.getDrawable(R.drawable.ic_hrq)).setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, History.class);
			if (savedInstanceState != null) {
				intent.putExtras(savedInstanceState);
			}
			spec = tabHost.newTabSpec("History").setIndicator("",
					res.getDrawable(R.drawable.ic_history)).setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, About.class);
			if (savedInstanceState != null) {
				intent.putExtras(savedInstanceState);
			}
			spec = tabHost.newTabSpec("About").setIndicator("",
					res.getDrawable(R.drawable.ic_info)).setContent(intent);
			tabHost.addTab(spec);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// A tab height of 70 density-independent pixels becomes physical pixels: at density
			// 2.0 that is 140 px, applied to all four tabs.
			int height = (int) (70.0F * metrics.density);

			tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = height;
			tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = height;
			tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = height;
			tabHost.getTabWidget().getChildAt(3).getLayoutParams().height = height;

			if (savedInstanceState != null) {
				tabHost.setCurrentTab(savedInstanceState.getInt(
						"selectedTabIndex", 0));
			}
		}

		getTabHost().setOnTabChangedListener(this);

		Object retained = null;

		if (savedInstanceState != null) {
			// The same keys that onSaveInstanceState writes. The defaults false and true match the
			// field initializers.
			waitForExit = savedInstanceState.getBoolean("isWaitForExit", false);
			scheduledStart = savedInstanceState.getBoolean("isScheduledStart",
					true);
		}

		// Picks up the VendingHelper that onRetainNonConfigurationInstance handed over from the
		// previous instance, if there was one.
		retained = getLastNonConfigurationInstance();

		if (retained != null) {
			vendingHelper = (VendingHelper) retained;
		}

		// Subscribes the onEventMainThread handlers. onDestroy unregisters them.
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		logHostEvent("onCreateDialog");
		Dialog dialog;
		if (id == 10) {
			String reason = args.getString("reason");
			AlertDialog alert = new AlertDialog.Builder(this).setMessage(
					getString(R.string.license_error_fmt, new Object[] { reason }))
					.setTitle(R.string.license_caption_error)
					.setNeutralButton(android.R.string.ok, null).create();

			dialog = alert;
		} else if (id == 16) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(args.getString("marketLicenseErrorText"));
			b.setTitle(R.string.market_failed_caption);

			boolean reportNewTrial = args
					.getBoolean("marketNewTrial", false);
			// The retry button wins when both option flags are present. With neither flag, the
			// dialog offers only Close.
			if (args.getBoolean("licenseOptionRetry", false)) {
				b.setPositiveButton(R.string.market_failed_btn_retry,
						new HostConnectToggleListener(this,
								reportNewTrial));
			} else if (args.getBoolean("licenseOptionPurchase", false)) {
				b.setPositiveButton(R.string.market_failed_btn_market,
						new HostAboutTabListener(this));
			}

			b.setNeutralButton(R.string.market_failed_btn_close, null);

			AlertDialog alert = b.create();

			dialog = alert;
		} else if (id == 17) {
			AlertDialog alert = new AlertDialog.Builder(this).setMessage(
					Branding.formatWithProductName(this,
							R.string.hostservice_found_neighbors_fmt))
					.setNeutralButton(android.R.string.ok, null).create();

			dialog = alert;
		} else if (id == 18) {
			AlertDialog alert = new AlertDialog.Builder(this).setTitle(
					R.string.uninstall_host_title)
					.setMessage(R.string.uninstall_host_text)
					.setPositiveButton(R.string.btn_uninstall,
							new HostUninstallClickListener(this))
					.setNeutralButton(R.string.btn_cancel, null).create();

			dialog = alert;
		} else if (id == 20) {
			boolean continueInit = args.getBoolean("vendingContinueInit",
					false);

			AlertDialog d = new AlertDialog.Builder(this).setMessage("")
					.setNeutralButton(android.R.string.ok, null).create();

			dialog = d;
			d.setCanceledOnTouchOutside(true);
			// The continueInit flag, true when the failure had a retry action, is passed to the
			// dismiss listener.
			d.setOnDismissListener(new HostDismissSyncListener(this, continueInit));
		} else if (id == 21) {
			// These flags are also set in onPrepareDialog, because creation runs only for the
			// first showing while preparation runs for every showing.
			sResumeServiceInitialization = true;
			rcbridgeInstalledFromMainActivity = false;

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			LayoutInflater inflater = LayoutInflater.from(this);
			View checkBoxView = inflater.inflate(R.layout.dont_show_again,
					null);
			CheckBox neverAsk = (CheckBox) checkBoxView.findViewById(R.id.skip);
			neverAsk.setOnCheckedChangeListener(new HostRcbridgeCheckListener(
					this, neverAsk));

			alert.setView(checkBoxView);

			alert.setTitle(R.string.addon_available);
			String message = getString(R.string.download_rcbridge);
			if (isPlatformKeySdk()) {
				message = message + "\n"
						+ getString(R.string.download_rcbridge_sdk_note);
			}
			alert.setMessage(message);
			alert.setPositiveButton(R.string.btn_download,
					new RcBridgeDownloadListener(this));
			alert.setNegativeButton(R.string.btn_skip,
					new RcBridgeSkipListener(this));

			AlertDialog alertDialog = alert.create();
			alertDialog.setOnKeyListener(new BackKeyDialogListener(this));
			dialog = alertDialog;
		} else if (id == 22) {
			// Kept in a field so that onPrepareDialog can set its title and message.
			messageDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.mainView_hostname_label)
					.setMessage("")
					.setNegativeButton(R.string.btn_ok,
							new HostDialogDismissListener(this)).create();

			dialog = this.messageDialog;
		} else if (id == 23) {
			addToMyCloudDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.add_to_mycloud_dissmis_message)
					.setPositiveButton(R.string.btn_ok,
							new HostDialogOkListener(this))
					.create();

			dialog = this.addToMyCloudDialog;
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		logHostEvent("onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			inflater.inflate(R.menu.hostmenu_actionbar, menu);
		} else {
			inflater.inflate(R.menu.hostmenu, menu);
		}
		// Kept so that performMenuKeyAction can open the overflow item. onDestroy clears it.
		optionsMenu = menu;

		return true;
	}

	@Override
	protected void onDestroy() {
		logHostEvent("HostTabs: onDestroy");

		// Teardown runs before super.onDestroy: stop the package watcher, unsubscribe from events,
		// release the vending helper and unbind the service.
		rcbridgeAddedReceiver.stop(this);

		de.greenrobot.event.EventBus.getDefault().unregister(this);

		if (vendingHelper != null) {
			vendingHelper.release();
		}

		hostServiceConnection.unbind();
		optionsMenu = null;

		super.onDestroy();
	}

	public void onEventMainThread(VendingFailureEvent event) {
		logHostEvent("onEventMainThread VendingHelper.EventFailure");

		// Nothing is shown while finishing or for events already marked cancelled. Error codes
		// -1005 and 1 are treated as user cancels and shown only as a short toast.
		if ((isFinishing()) || (event.cancelled)) {
			return;
		}

		boolean canceled = ((event.errorCode != null) && (((event.errorCode
				.intValue() == -1005)) || ((event.errorCode.intValue() == 1))));

		if (canceled) {
			Toast
					.makeText(this, getString(R.string.about_vending_canceled),
							0).show();
		} else {
			String errorMsg = event.getMessage(this);

			Bundle bundle = new Bundle();
			bundle.putString("message", errorMsg);
			// A failure that has a retry action makes dialog 20 continue initialization when
			// dismissed.
			if (event.getRetryAction() != null) {
				bundle.putBoolean("vendingContinueInit", true);
			}

			showDialog(20, bundle);
		}
	}

	public void onEventMainThread(VendingInitEvent event) {
		logHostEvent("onEventMainThread VendingHelper.EventInit");

		// Without a link the event is stored for onConnected. When the helper is not ready, the
		// market license check runs instead of a purchase.
		if (hostServiceConnection.getMessenger() == null) {
			pendingVendingInit = event;
		} else if (!vendingHelper.isReady()) {
			MarketLicenseChecker.startCheck(this,
					VendingHelper.getDefaultProductId(),
					hostServiceConnection.getMessenger());
		} else {
			vendingHelper.markInitDone();

			if (!event.alreadyPurchased) {
				if (event.available) {
					logHostEvent("HostTabs: vending initialized, starting purchase");
					// The purchase is posted to the main looper, so it starts only after this
					// event handler has returned.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new HostEventPostRunnable(this));
				} else {
					logHostEvent("HostTabs: vending not available, do not continue with purchase");
				}
			} else {
				Toast.makeText(this,
						getString(R.string.market_already_purchased), 0).show();
				// An item that is already owned is confirmed to the service instead of being
				// bought again.
				MarketLicenseChecker.confirmPurchase(hostServiceConnection
						.getMessenger());
			}
		}
	}

	public void onEventMainThread(VendingPurchaseEvent event) {
		logHostEvent("HostTabs: starting init for purchase");

		// Creates the helper on demand, then prepares it and starts initialization. That
		// initialization eventually arrives as a VendingInitEvent.
		if (vendingHelper == null) {
			vendingHelper = new VendingHelper(this, hostServiceConnection
					.getMessenger());
		}

		vendingHelper.prepareForPurchase();
		vendingHelper.startInit(false);
	}

	public void onEventMainThread(VendingCheckedEvent event) {
		logHostEvent("HostTabs: starting the purchase checked");
		// Uses the helper created during initialization to start the purchase flow from this
		// activity.
		vendingHelper.startPurchase(this);
	}

	@Override
	public void onNewIntent(Intent it) {
		logHostEvent("HostTabs: new intent");

		super.onNewIntent(it);

		// Replaces the stored intent so that onResume and the next onConnected read the new
		// extras.
		setIntent(it);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		logHostEvent("onOptionsItemSelected");

		// Without a link only Exit works. Any other item is just logged.
		if (hostServiceConnection.getMessenger() == null) {
			if (item.getItemId() == R.id.exit) {
				finish();
			} else {
				WLog.v("HostTabs: no service to send a command");
			}

		} else {
			try {
				Message msg = null;

				switch (item.getItemId()) {
				case R.id.start:
					msg = Message.obtain(null, 1);
					hostServiceConnection.getMessenger().send(msg);
					break;
				case R.id.pause:
					msg = Message.obtain(null, 3);
					hostServiceConnection.getMessenger().send(msg);
					break;
				case R.id.disconnect:
					msg = Message.obtain(null, 90);
					hostServiceConnection.getMessenger().send(msg);
					break;
				case R.id.show_settings:
					Intent intent = new Intent(getBaseContext(), Settings.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				case R.id.uninstall_host:
					showDialog(18);
					break;
				case R.id.exit:
					// While the host is stopped (0 or 4100), Exit finishes at once. Otherwise it
					// sends message 3, the same code as Pause, and waits for the 4100 broadcast in
					// onBroadcast.
					if ((hostStatus == 0) || (hostStatus == 4100)) {
						finish();
					} else {
						waitForExit = true;
						msg = Message.obtain(null, 3);
						hostServiceConnection.getMessenger().send(msg);
					}
					break;
				case R.id.restart:
					msg = Message.obtain(null, 7);
					hostServiceConnection.getMessenger().send(msg);
					break;
				case R.id.show_messages:
					Intent i = new Intent(getBaseContext(), Messages.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
					break;
				case R.id.clear_history:
					msg = Message.obtain(null, 65);
					hostServiceConnection.getMessenger().send(msg);
					break;
				case R.id.start_chat:
					Intent chat = new Intent(getBaseContext(), Chat.class);
					chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(chat);
					break;
				case R.id.write_log:
					msg = Message.obtain(null, 8);
					hostServiceConnection.getMessenger().send(msg);
					break;
				default:
					// Items not handled here go to the superclass, whose result is returned. Every
					// handled item returns true.
					result = super.onOptionsItemSelected(item);
					break;
				}
			} catch (RemoteException e) {
				WLog.v("HostTabs: menu link dead", e);
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		logHostEvent("HostTabs: onPause");

		// Undoes the receiver registration and callback attachment made in onResume, so no
		// callbacks reach a paused activity.
		hostServiceConnection.unregisterReceiver();
		HostCallbackBridge.setHost(null);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		logHostEvent("onPrepareDialog");

		super.onPrepareDialog(id, dialog, args);

		if (id == 20) {
			AlertDialog errorDialog = (AlertDialog) dialog;

			String title = getString(R.string.about_vending_failure);
			String message = (args == null) ? null : args.getString("message");

			// The title is always the failure caption. The message is replaced only when the args
			// carry non-empty text.
			if (!TextUtils.isEmpty(title)) {
				errorDialog.setTitle(title);
			}
			if (!TextUtils.isEmpty(message)) {
				errorDialog.setMessage(message);
			}
		} else if (id == 21) {
			sResumeServiceInitialization = true;
			rcbridgeInstalledFromMainActivity = false;
		} else if (id == 22) {
			String message = args.getString("message");
			String title = args.getString("header");

			// An empty header keeps the previous title, while the message is always replaced.
			if (!TextUtils.isEmpty(title)) {
				this.messageDialog.setTitle(title);
			}
			this.messageDialog.setMessage(message);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		logHostEvent("onPrepareOptionsMenu");
		MenuItem start = menu.findItem(R.id.start);
		MenuItem pause = menu.findItem(R.id.pause);
		MenuItem restart = menu.findItem(R.id.restart);
		MenuItem disconnect = menu.findItem(R.id.disconnect);
		MenuItem uninstall = menu.findItem(R.id.uninstall_host);

		// 0, 4100 and 4101 show only Start. 3 shows Pause and Restart. 4 shows Disconnect and
		// Restart. Any other status hides all four.
		switch (hostStatus) {
		case 0:
		case 4100:
		case 4101:
			start.setVisible(true);
			pause.setVisible(false);
			disconnect.setVisible(false);
			restart.setVisible(false);

			break;
		case 3:
			start.setVisible(false);
			pause.setVisible(true);
			disconnect.setVisible(false);
			restart.setVisible(true);

			break;
		case 4:
			start.setVisible(false);
			pause.setVisible(false);
			disconnect.setVisible(true);
			restart.setVisible(true);

			break;
		default:
			start.setVisible(false);
			pause.setVisible(false);
			disconnect.setVisible(false);
			restart.setVisible(false);
			break;
		}

		EnterpriseHelper edm = EnterpriseHelper.getInstance(this);
		// Uninstall is hidden while this app is not an active device admin and otherwise keeps its
		// default visibility.
		if (!edm.isAdminActive()) {
			uninstall.setVisible(false);
		}

		MenuItem reset = menu.findItem(R.id.clear_history);
		long currentTab = getTabHost().getCurrentTab();
		// Clear History is shown only on tab 2, History. onTabChanged refreshes the menu so this
		// follows tab switches.
		reset.setVisible(currentTab == 2);
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	protected void onResume() {
		logHostEvent("HostTabs: onResume");
		super.onResume();

		EnterpriseHelper.refreshDeviceAdmin(this);
		EnterpriseHelper.applyEnterprisePolicy(this);
		// Marks that a resume is pending, which makes onConnected defer the automatic start until
		// web-config status 0.
		sentResume = true;

		HostCallbackBridge.setHost(this);

		WebConfigService.start(this, hostCallback);

		hostServiceConnection.registerReceiver();

		LicenseStatusNotifier.cancelNotification(this);

		logHostEvent("loadExtraTab");
		Intent it = getIntent();
		if (it != null) {
			String tabName = it.getStringExtra("com.prileza.host.EXTRA_TAB_NAME");
			// A missing or unknown tab name finds no index and leaves the current tab as it is. A
			// known name is applied once and then removed from the intent.
			Integer tabIndex = tabIndexByName.get(tabName);
			if (tabIndex != null) {
				it.removeExtra("com.prileza.host.EXTRA_TAB_NAME");
				getTabHost().setCurrentTab(tabIndex);
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		logHostEvent("onRetainNonConfigurationInstance");

		VendingHelper result = null;

		// Hands the helper to the next instance only when it can be retained, and nulls the field
		// so that onDestroy does not release it.
		if ((this.vendingHelper != null) && (this.vendingHelper.canRetain())) {
			result = this.vendingHelper;
			this.vendingHelper = null;
		}

		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		logHostEvent("onSaveInstanceState");

		// Read back by onCreate for the tab index and both start and exit flags.
		bundle.putInt("selectedTabIndex", getTabHost().getCurrentTab());
		bundle.putBoolean("isScheduledStart", scheduledStart);
		bundle.putBoolean("isWaitForExit", waitForExit);
	}

	@Override
	protected void onStop() {
		super.onStop();
		logHostEvent("onStop");
		if (hostServiceConnection.getMessenger() == null) {
		} else {
			try {
				// Message 221 is sent on every stop while the service is linked. Without a link
				// nothing is sent.
				Message msg = Message.obtain(null, 221);
				hostServiceConnection.getMessenger().send(msg);
			} catch (RemoteException e) {
				WLog.v("HostTabs: link dead", e);
			}
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		logHostEvent("onTabChanged");
		// The menu is rebuilt on each tab change so that Clear History visibility tracks the
		// current tab on action-bar builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}
}
