/*
 * Runs a remote-control host as an Android service around a native `AppHost` object, taking it
 * from idle through start checks to running and back to stopped. A start request comes from
 * `onStartCommand` extras (boot, wakeup alarm, admin enable, passive ticket, profile list) or from
 * a crash flag. It then passes through `startHost`, `checkLicenseAndStart`,
 * `openConfigAndCheckPassword` and `checkDeviceAdminAndStart`, and each step either calls the next
 * or stops at a toast, activity or notification depending on `fromNotify`. Native callbacks are
 * posted to `handler` so their work runs on its thread, and status reports are sent to it as
 * message 5 and applied by `applyState`. Shared state is `status`, `appHost`, `serviceStarted`,
 * the pending-ticket fields and the wake and Wi-Fi locks. Stopping goes through `doStop`, which
 * either closes at once or schedules a close checked by `onScheduledClose`, and `waitAppClosed`
 * then tears down and may restart or kill the process.
 */
package com.prileza.host;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.netop.host.v10.R;
import com.prileza.app.CurrentApplication;
import com.prileza.host.assets.AssetInstaller;
import com.prileza.host.proximity.FrameProvider;
import com.prileza.host.license.AboutActions;
import com.prileza.host.license.MarketLicenseChecker;
import com.prileza.host.enterprise.EnterpriseHelper;
import com.prileza.host.input.KeyboardTracker;
import com.prileza.host.passivity.MyCloudTicket;
import com.prileza.host.passivity.PassiveHostController;
import com.prileza.host.passivity.ProfileEntry;
import com.prileza.utils.IdentityUtils;
import com.prileza.utils.PlatformKeyChecker;
import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.BluetoothName;
import com.prileza.utils.common.WLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostService extends Service {
	/**
	 * Acquired by `acquireWifiLock` once the open thread is created, and released by
	 * `waitAppClosed` when it is still held.
	 */
	private WifiManager.WifiLock wifiLock;

	/**
	 * Disconnected and replaced by a fresh connection each time `waitAppClosed` stops the host, so
	 * every start connects a new instance.
	 */
	private RcBridgeConnection rcBridge = new RcBridgeConnection();

	/**
	 * Sent together with `appHostId` to the main view by `refreshHostAddress`.
	 */
	String ipAddresses = new String();
	private KeyboardTracker keyboardTracker = new KeyboardTracker();

	FrameProvider proximityDetector = new FrameProvider();
	ConfirmAccessNotifier accessConfirmer = new ConfirmAccessNotifier(this);
	ChatNotifier chatNotifier = new ChatNotifier(this);
	MainViewBroadcaster mainViewBroadcaster = new MainViewBroadcaster(this);
	HistoryManager historyManager = new HistoryManager(this);
	HelpRequestManager helpRequestManager = new HelpRequestManager(this);
	MessageNotifier messageNotifier = new MessageNotifier(this);
	LicenseStatusBroadcaster deviceAdminPrompt = new LicenseStatusBroadcaster(this);
	LicenseStatusNotifier configPrompt = new LicenseStatusNotifier(this);
	AccessPasswordNotifier passwordPrompt = new AccessPasswordNotifier(this);
	MyCloudSetupNotifier myCloudSetupNotifier = new MyCloudSetupNotifier(this);
	HostStatusNotifier hostStatusNotifier = new HostStatusNotifier(this);
	PassiveHostController passivityManager = new PassiveHostController(this);
	
	/**
	 * Last status applied by `applyState`: 0 means idle (`isIdle`), 3 and 4 are the running states
	 * (4 shown as connected, 3 as listening), and 4099 or higher trigger the teardown steps.
	 */
	int status = 0;
	String appHostId = null;

	/**
	 * Nonzero only while a delayed close scheduled by `doStop` is outstanding; `onScheduledClose`
	 * acts only on a message carrying this same id.
	 */
	int scheduledCloseId = 0;
	/**
	 * Static so every caller of `aquireStartupPowerLock` and `releaseStartupPowerLock` shares one
	 * lock; null means none is held or tracked.
	 */
	private static volatile PowerManager.WakeLock startupWakeLock = null;
	
	public boolean serviceStarted = false;

	/**
	 * Set when the device-admin prompt is raised and the start is left waiting.
	 */
	boolean adminPending = false;
	/**
	 * Holds a license failure that arrived while the license dialog was disabled, with its text in
	 * `licenseFailureReason`.
	 */
	boolean licenseFailedFlag = false;
	/**
	 * Set when a license success arrived while the license dialog was disabled.
	 */
	boolean licenseSucceeded = false;
	String licenseFailureReason = null;
	
	/**
	 * Lets `showRestartRequiredNotice` show its toast immediately once after the host leaves idle,
	 * ignoring the 150 second spacing.
	 */
	boolean restartNoticePending = true;
	long lastRestartNoticeTime = 0;
	/**
	 * Set by `doRestart` and consumed by `waitAppClosed`, which then keeps the service alive and
	 * posts `HostRestartTask`.
	 */
	private boolean restartRequested = false; 

    private long startTime = 0;
    boolean sdkBuild = false;  // true when signed with the "sdk" platform certificate
    private boolean pendingFlag = false;
    /**
     * Tickets that arrived before the host reached status 3. `applyState` drains them on status 3,
     * and a non-empty list makes `waitAppClosed` post `HostStartTask` instead of stopping the
     * service.
     */
    private ArrayList pendingTickets = new ArrayList(2);
    /**
     * True when the host was started or kept only to serve a ticket. If no ticket connection is
     * made once it is running, the host is stopped again when passive mode is allowed.
     */
    private boolean ticketPending = false;
    /**
     * Set when a received profile list holds an error-free but disabled entry; a running host then
     * calls `passiveProfileSubscription`.
     */
    private boolean passiveProfilesPending = false;

	AppHost appHost;

	/**
	 * Every native callback below posts its task here, so UI and notification work runs on this
	 * handler's thread rather than the caller's.
	 */
	public final Handler handler = new HostServiceHandler(this);

	/* Target published to clients for sending messages to the handler. */
	final Messenger messenger = new Messenger(handler);
	/**
	 * Held as `Object` and cast back in `removeClipboardListener`; it is only assigned on
	 * Honeycomb or later while status is 4.
	 */
	private Object clipboardListener;

	/**
	 * Registered in `onCreate` and unregistered in `onDestroy`.
	 */
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

	/**
	 * Pushes the IP addresses and host id to the main view
	 */
	final void refreshHostAddress() {
		mainViewBroadcaster.setHostAddress(ipAddresses, appHostId);
	}

	/**
	 * Re-checks the license while the host is running and reports an expired license
	 */
	void checkLicenseExpiry() {
		// When the host is not running, only the one-hour idle timer is re-armed. A running host
		// with a license file re-arms it only for a trial license and otherwise continues.
		if (status != 3 && status != 4) {
			scheduleIdleShutdown();
		}
		else {
			HostConfig.getInstance();

			boolean hasRegFile = appHost.checkLicense();
			boolean isTrial = HostConfig.isLicenseTrial();
			HostConfig.isLicenseMyCloud();
			boolean hasMyCloudProfiles = HostConfig.hasMyCloudDomains();

			if (hasRegFile) {
				if (isTrial) {
					scheduleIdleShutdown();
				}
			}
			else if (!Branding.acceptsCloudSubscription(this) || !hasMyCloudProfiles) {
				if (Branding.isSubscriptionActive(this)) {
					AboutActions.refresh();

					// Trial state 1 from the subscription check counts as still licensed, so only
					// the idle timer is re-armed and no expiry is reported.
					if (AboutActions.getTrialState() == 1) {
						scheduleIdleShutdown();
						return;
					}
				}

				// Sends message 3 to the handler before posting the expiry notification.
				Message msg = Message.obtain(null, 3);
				handler.sendMessage(msg);

				Intent intent = new Intent(this, Host.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.prileza.host.EXTRA_TAB_NAME", About.class.getName());

				Notification notification = new Notification(R.drawable.ic_notification_service_error,
					getString(R.string.license_expired), System.currentTimeMillis());

				// Auto-cancel removes the notification when it is tapped. `FLAG_CANCEL_CURRENT`
				// replaces an earlier pending intent so the About tab extra is always current.
				notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

				PendingIntent pendingIntent = PendingIntent.getActivity(
					this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				notification.setLatestEventInfo(this, getString(R.string.brand_product_name),
					getString(R.string.license_expired), pendingIntent);

				// Fixed id 13886, so a repeated expiry check replaces the previous notification
				// instead of stacking a new one.
				License.getNotificationManager(this).notify(13886, notification);
			}
		}
	}

	void applyState(int status, Bundle data) {
		// Leaving idle re-arms the restart notice, so the first `showRestartRequiredNotice` after
		// a start is shown at once.
		if (this.status != status) {
			if (this.status == 0) {
				restartNoticePending = true;
			}
		}
		this.status = status;

		mainViewBroadcaster.setAppStatus(status, startTime);
		helpRequestManager.onServiceStatusChanged(status, appHost);

		deviceAdminPrompt.setStatus(status);
		passwordPrompt.setPendingStatus(status);
		configPrompt.setStatus(status);
		myCloudSetupNotifier.setStatus(status);
		hostStatusNotifier.setStatus(status);
		passivityManager.onSessionStatus(status);

		HostManagementService.setHostPort(status);

		// Only `onHostStatus` fills this bundle, and only for status 3; other callers pass null.
		if (data != null) {
			String hostId = data.getString("appHostId");

			if (hostId != null) {
				appHostId = hostId;
				HostManagementService.setHostName(hostId);
			}
		}

		// Marks the service as crashed-while-running, so that a sticky restart with a null intent
		// in `onStartCommand` starts the host again.
		if (status == 3) {
			setCrashedRunningFlag(true);
			refreshHostAddress();

			boolean connectionStarted = false;

			AppHost.closeNativeScreenshot();

			if (appHost != null) {
				if (this.status == 3 || this.status == 4) {
					// Each ticket is removed before its connection starts, so a ticket is started
					// once even if this block runs again.
					Iterator iter = pendingTickets.iterator();
	
					while (iter.hasNext()) {
						MyCloudTicket t = (MyCloudTicket)iter.next();
						iter.remove();
						appHost.startCsConnection(t);
						connectionStarted = true;
					}
				}
			}

			// A host started just for a ticket that got no connection is stopped after the usual
			// 10 second delay, and only when passive mode is allowed.
			if (!connectionStarted && ticketPending) {
				// do not wait user start
				ticketPending = false;

				if (isPassiveModeAllowed()) doStop(false);
			}
			else if (passiveProfilesPending && appHost != null) {
				AppHost.passiveProfileSubscription();
			}
		}
		
		// Both running states keep the service in the foreground under notification id 11; only
		// the text differs, connected for 4 and listening for 3.
		if (status == 3 || status == 4) {
			Notification notification = new Notification();
		
			notification.icon = R.drawable.ic_notification_service;
			notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
		
			Intent intent = new Intent(Intent.ACTION_MAIN, null);

			intent.setClassName(getPackageName(), Host.class.getName());
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.contentIntent = pendingIntent;
			notification.setLatestEventInfo(this,
					Branding.formatWithProductName(this, R.string.hostService_notification_header),
					(status == 4) ?
							getString(R.string.hostService_notification_connected) :
							getString(R.string.hostService_notification_listening),
					pendingIntent);
			startForeground(11, notification);
		}
		// Status 4 means a session is active. The startup wake lock is released and a single
		// clipboard listener is added; any other status removes the listener.
		if (status == 4) {
			HostService.releaseStartupPowerLock();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && clipboardListener == null) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipboardChangeListener listener = new ClipboardChangeListener(this, clipboard);

				clipboard.addPrimaryClipChangedListener(listener);
				clipboardListener = listener;
			}
		}
		else {
			removeClipboardListener();
		}
		// The thresholds nest. 4099 only clears the access request and chat, 4100 also leaves the
		// foreground, and 4101 does both and then stops the host with a 3 second wait.
		if (status >= 4100) {
			AppHost.closeNativeScreenshot();
			stopForeground(true);
		}
		if (status >= 4099) {
			accessConfirmer.clearRequest();
			
			chatNotifier.onChatClosed();
		}
		if (status == 4101) {
			AppHost.closeNativeScreenshot();
			
			waitAppClosed(3);
		}
		// Records when starting began; it is sent with every status to the main view.
		if (status == 1) {
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Closes the host if the delayed close request is still the current one
	 */
	void onScheduledClose(int closeId) {
		// Stale ids are ignored. `waitAppClosed` resets the id to 0 and `doStop` never reuses an
		// outstanding one, so only the most recent schedule can close the host.
		if (scheduledCloseId != closeId) {
			WLog.v("HostService: scheduled close ignore id: " + closeId);
		}
		else if (status == 0) {
			scheduledCloseId = 0;
		}
		else {
			WLog.v("HostService: scheduled close id: " + scheduledCloseId);
			waitAppClosed(3);
		}
	}

	void onMediaProjectionResult(int resultCode, Intent data) {
		AppHost.setupMediaProjection(this, resultCode, data);

		// `resultCode` -1 is `Activity.RESULT_OK`, passed on as 1 (granted) or 0. Threads are
		// opened only if the host is still idle.
		if (status == 0) {
			AppHost.initScreenDriver(resultCode == -1 ? 1 : 0, -1, 0L);
			openThreads(false);
		}
	}

	public static void changeScreenDriverZoom(boolean zoom) {
		AppHost.changeScreenDriverZoom(zoom);
	}

	final void showFailureNotification(StartFailure failure) {
		Intent intent;

		// Each failure type gets its own target activity; the rest open the main `Host` screen in
		// a new task.
		if (failure == StartFailure.FAILURE_NEIGHBOR_HOST) {
			intent = Host.createNeighborErrorIntent(this);
		}
		else if (failure == StartFailure.FAILURE_RCBRIDGE) {
			intent = Host.getRcBridgeCheckErrorIntent(this);
		}
		else if (failure == StartFailure.SETUP_PROJECTION) {
			intent = Host.getMediaProjectionIntent(this);
		}
		else {
			intent = new Intent(this, Host.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		NotificationManager notificationManager = getNotificationManager();
		Notification notification = new Notification(R.drawable.ic_notification_service_error,
			getString(R.string.hostservice_start_service_failed), System.currentTimeMillis());

		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

		PendingIntent pendingIntent = PendingIntent.getActivity(
			this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, getString(R.string.brand_product_name),
			failure.describe(this), pendingIntent);

		// Fixed id 868, which `initComplete` cancels once a later start succeeds.
		notificationManager.notify(868, notification);
	}

	private void handleStartFailure(StartFailure failure, boolean fromNotify) {
		// Clears the started flag and idle timer first so a retry through `startHost` is not
		// refused as already started.
		this.serviceStarted = false;

		cancelIdleShutdown();

		String message = failure.message;

		if (message == null) {
			message = failure.describe(this);
		}

		WLog.v("HostService: initialization failed: " + message);

		// `fromNotify` is true for boot, alarm, crash restart and ticket starts. These report
		// through a notification, while user starts get a toast or the neighbor error activity.
		if (!fromNotify) {
			if (failure == StartFailure.FAILURE_NEIGHBOR_HOST) {
				startActivity(Host.createNeighborErrorIntent(this));
			}
			else {
				Toast.makeText(this, failure.describe(this), Toast.LENGTH_SHORT).show();
			}
		}
		else {
			showFailureNotification(failure);
		}

		if (appHost != null) {
			// Gives native teardown up to 10 seconds and drops `appHost` even when cleanup fails,
			// so the next start builds a new one.
			boolean result = appHost.destroy(10);
			appHost = null;
			if (!result) {
				WLog.v("HostService: error in application cleanup");
			}
		}

		// Disconnect RcBridgeService
		rcBridge.disconnect(this);
	}

	public static void aquireStartupPowerLock(Context context) {
		// A held lock is reused. Reference counting is off so one release frees it, and
		// `acquire(120000)` frees it by itself after 120 seconds if no release comes.
		if (startupWakeLock == null) {
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	
			startupWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wsm.Startup.Lock");
			startupWakeLock.setReferenceCounted(false);
			startupWakeLock.acquire(120000);
			WLog.v("StartupPowerLock: acquired for 120 sec");
		}
	}

	final void acquireWifiLock() {
		WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	
		// `WIFI_MODE_FULL` keeps the Wi-Fi radio active while the host runs; each call replaces
		// the field with a newly created lock.
		wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileHost");
		wifiLock.acquire();
	}

	final void startHost(boolean fromNotify) {
		// Entry point for every start request; a started service only logs, so repeated boot or
		// alarm intents do nothing.
		if (serviceStarted) {
			WLog.v("HostService: Service already started");
		}
		else {
			WLog.v("HostService: on doStart()");
			
			if (!fromNotify) {
				if (!AppDirs.hasConfigStorage(false)) {
					Toast.makeText(this, R.string.hostservice_toast_running_without_sdcard,
							Toast.LENGTH_SHORT).show();
				}
			}
			
			if (IdentityUtils.isAnotherHostInstalled(this)) {
				WLog.v("HostService: Neighboring host package detected");
				handleStartFailure(StartFailure.FAILURE_NEIGHBOR_HOST, fromNotify);
			}
			else {
				String packageName = IdentityUtils.getRcBridgePackageName(this, true);
	
				// The RcBridge check is skipped by a stored preference, on releases older than
				// Gingerbread, on `sdk`-signed builds, when settings hide RcBridge UI, or when no
				// package name is needed. Otherwise the package must be installed.
				if (getSharedPreferences("rcbridge", Context.MODE_MULTI_PROCESS).getBoolean("skipRcbridgeCheck", false) ||
						Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || sdkBuild ||
						Settings.hasNoRcBridgeUi() ||
						packageName == null || IdentityUtils.isPackageInstalled(this, packageName)) {
					checkLicenseAndStart(fromNotify);
				}
				else {
					if (fromNotify) {
						showFailureNotification(StartFailure.FAILURE_RCBRIDGE);
					}
					else {
						startActivity(Host.getRcBridgeCheckErrorIntent(this));
					}
				}
			}
		}
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * @return true if the RcBridge package is missing and the user was told about it
	 */
	boolean checkRcBridgeInstalled(boolean fromNotify) {
		boolean missing = false;

		if (!getSharedPreferences("rcbridge", Context.MODE_MULTI_PROCESS).getBoolean("skipRcbridgeCheck", false)) {
			String packageName = IdentityUtils.getRcBridgePackageName(this, true);

			if (packageName != null && !IdentityUtils.isPackageInstalled(this, packageName)) {
				if (fromNotify) {
					showFailureNotification(StartFailure.FAILURE_RCBRIDGE);
					missing = true;
				}
				else {
					startActivity(Host.getRcBridgeCheckErrorIntent(this));
					missing = true;
				}
			}
		}

		return missing;
	}

	final boolean initAppHost(boolean fromNotify) {
		HostConfig.getInstance();
	
		// An existing `AppHost` is reused, so only the first call in a start creates and
		// initializes it.
		if (appHost == null) {
			HostConfig.ensureSdcardConfigDir();

			appHost = new AppHost();
			
			// Push is requested only when branding enables it and Play services are reported
			// available.
			boolean usePush = Branding.isPushNotificationEnabled() && passivityManager.isPlayServicesAvailable();
			
			WLog.v("HostService: Initializing AppHost");
			if (!appHost.initialize(this, "netopAnystore", usePush)) {
				// `handleStartFailure` sets `appHost` back to null, so the caller must stop on a
				// false return.
				handleStartFailure(StartFailure.FAILURE_APP_INIT, fromNotify);
				return false;
			}
			
			WLog.v("HostService: Init complete, SDK " + Build.VERSION.SDK_INT);
		}
		
		return true;
	}
	
	/**
	 * Message code for the idle timer armed by `scheduleIdleShutdown`.
	 */
	private static final int MSG_IDLE_TIMEOUT = 250;

	final void scheduleIdleShutdown() {
		// Cancelling first keeps at most one idle message queued. 60 * 60 * 1000 is 3,600,000 ms,
		// one hour from the latest call.
		cancelIdleShutdown();

		Message msg = Message.obtain(null, MSG_IDLE_TIMEOUT);

		handler.sendMessageDelayed(msg, 60 * 60 * 1000);
	}

	/**
	 * A shorter start path than `checkLicenseAndStart`: it skips the password and device-admin
	 * steps and connects RcBridge with `ScreenDriverStartCallback` directly.
	 */
	final void startForMyCloudTicket(boolean fromNotify) {
		WLog.v("HostService: starting host service for myCloud ticket");

		HostConfig.getInstance();
		
		if (initAppHost(fromNotify)) {
			if (!appHost.checkLicense()) {
				if (Branding.isSubscriptionActive(this)) {
					AboutActions.refresh();		
	
					if (AboutActions.getTrialState() == 1) {
						// Trial state 1 lets the host run as a trial, flagged 1 in host mode three
						// and 0 otherwise, with the idle timer armed.
						appHost.setTrial(IdentityUtils.isHostModeThree() ? 1 : 0);
	
						scheduleIdleShutdown();
					}
				}
			}
			
			if (!appHost.loadConfiguration()) {
				WLog.w("HostService: failed to load configuration");
				
				handleStartFailure(StartFailure.FAILURE_CONFIG_LOAD, fromNotify);
			}
			else {
				rcBridge.connect(this, new ScreenDriverStartCallback(this, fromNotify));
			}
		}
	}

	private void cancelIdleShutdown() {
		handler.removeMessages(MSG_IDLE_TIMEOUT);
	}

	// Check license
	final void checkLicenseAndStart(boolean fromNotify) {
		HostConfig.getInstance();
	
		if (initAppHost(fromNotify)) {
			if (!appHost.loadConfiguration()) {
				WLog.w("HostService: failed to load configuration");
	
				handleStartFailure(StartFailure.FAILURE_CONFIG_LOAD, fromNotify);
			}
			else{
				WLog.v("HostService: Host application created");

				// The branches are tried in order. For example, a license file that is not a cloud
				// license goes straight to configuration, with the one-hour timer only for a
				// trial. With no file and active host cloud access, the market check runs through
				// `messenger`.
				boolean hasRegFile = appHost.checkLicense();
				boolean isTrial = HostConfig.isLicenseTrial();
				boolean isMyCloudLicense = HostConfig.isLicenseMyCloud();
				boolean hasMyCloudProfiles = HostConfig.hasMyCloudDomains();

				if (hasRegFile && !isMyCloudLicense) {
					if (isTrial) {
						scheduleIdleShutdown();
					}
					WLog.v("HostService: license file found");
					openConfigAndCheckPassword(fromNotify);
				}
				else if (IdentityUtils.isHostActive() && Branding.allowsCloudAccess(this)) {
					WLog.v("HostService: Host does not have a license, check market license");
					MarketLicenseChecker.check(this, messenger, hasMyCloudProfiles, fromNotify);
				}
				else if (Branding.isSubscriptionActive(this)) {
					AboutActions.refresh();
					boolean showTrialNotice = AboutActions.hasTrialNotice();
					int trialState = AboutActions.getTrialState();

					if (showTrialNotice) {
						Host.showTrialNotification(this);
					}
					if (trialState == 1) {
						appHost.setTrial(0);
						scheduleIdleShutdown();
						openConfigAndCheckPassword(fromNotify);
					}
					else {
						configPrompt.openHostTab(fromNotify);
					}
				}
				else if (!Branding.acceptsCloudSubscription(this) && !isMyCloudLicense) {
					WLog.v("HostService: Host does not have a license");
					configPrompt.openLicenseScreen(fromNotify);
				}
				else if (!hasMyCloudProfiles) {
					WLog.v("HostService: Host does not have myCloud domains set up");
					configPrompt.openHostTab(fromNotify);
				}					
				else {
					openConfigAndCheckPassword(fromNotify);
				}
			}
		}
	}

	private static void releaseStartupPowerLock() {
		// Released only when still held, since the 120 second timeout may already have freed it.
		// The field is cleared either way so the next acquire makes a new lock.
		if (startupWakeLock != null) {
			if (startupWakeLock.isHeld()) {
				WLog.v("StartupPowerLock: released");
				startupWakeLock.release();
			}
			else {
				WLog.v("StartupPowerLock: destoyed");
			}
			
			startupWakeLock = null;
		}
	}
	
	final void openConfigAndCheckPassword(boolean fromNotify) {
		// The configuration prompt is dismissed first because reaching this step means that prompt
		// is no longer needed.
		configPrompt.dismissNotification();

		// Only an idle service with an `AppHost` continues, so a late call after the host started
		// does nothing.
		if (status != 0 || appHost == null) {
			return;
		}
		if (!appHost.loadConfiguration()) {
			WLog.w("HostService: failed to load configuration");

			handleStartFailure(StartFailure.FAILURE_CONFIG_LOAD, fromNotify);
		}	
		else {
			WLog.v("HostService: XML configuration opened");

			if (appHost.needPromptPassword()) {
				WLog.v("HostService: access password setup required");
				passwordPrompt.showAccessPasswordPrompt(fromNotify);
			}
			else {
				WLog.v("HostService: access password is configured");
				checkDeviceAdminAndStart(fromNotify);
			}
		}
	}

	// Check device admin
	final void checkDeviceAdminAndStart(boolean fromNotify) {
		passwordPrompt.cancelNotification();

		EnterpriseHelper state = EnterpriseHelper.getInstance(this);

		// Admin activation is only offered on a first run or after the APK changed, and never when
		// settings disable device admin.
		boolean hasApkChanged = HostApplication.hasApkChanged("com.prileza.host.HostService", this);
		boolean isFirstRun = HostApplication.isFirstRun("com.prileza.host.HostService", this);
		boolean adminAllowed = !Settings.hasNoDeviceAdmin();
		boolean firstRunAdminActive = (isFirstRun || hasApkChanged) && adminAllowed;
		
		// An active admin with permission needs an enterprise license. If `checkLicense` reports a
		// pending activation the start is suspended here, otherwise activation is cancelled and
		// the start continues.
		if (state.isAdminActiveWithPermission(this) && adminAllowed) {
			WLog.v("HostService: require edm license");
			state.registerLicenseReceiver(this);
			
			if (EnterpriseHelper.checkLicense(this, fromNotify)) {
				// Wait for result of activateLicense
				WLog.i("HostService: suspended init service, wait activateLicense result");
				return;
			}

			state.cancelActivation();
			doStartWithDeviceAdmin(fromNotify, false);
		}
		else if (state.needsAdminActivation() && firstRunAdminActive) {
			// Only the interactive path marks the first run done. A notification start keeps the
			// flag, so the prompt is offered again at the next interactive start.
			if (!fromNotify) {
				HostApplication.markNotFirstRun("com.prileza.host.HostService", this);

				WLog.v("HostService: require device admin");
		
				if (deviceAdminPrompt.isLicenseDialogEnabled()) {
					state.registerLicenseReceiver(this);
					deviceAdminPrompt.requestDeviceAdmin(false);
				}
				else if (helpRequestManager.isPendingStart()) {
					adminPending = true;
					Intent intent = new Intent(this, Host.class);
	
					intent.putExtra("from_notification", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
	
					startActivity(intent);
				}
				else {
					adminPending = true;
					deviceAdminPrompt.requestDeviceAdmin(true);
				}
			}
			else {
				adminPending = true;
				WLog.v("HostService: require device admin notification");
				deviceAdminPrompt.requestDeviceAdmin(true);
			}
		}
		else{
			doStartWithDeviceAdmin(fromNotify, false);
		}
	}

	private static boolean isPassiveModeAllowed() {
		boolean result;
		XmlConfigHost configHost = null;

		// The configuration is read anew on each call, and `destroy` runs in `finally` even if
		// reading throws.
		try {
			configHost = new XmlConfigHost();
			result = configHost.GetAllowPassiveMode();
		}
		finally {
			if (configHost != null) {
				configHost.destroy();
			}
		}
		
		return result;
	}

	/**
	 * @return Host device's bluetooth name.
	 */
	public static String getBluetoothName() {
		return BluetoothName.getBluetoothName();
	}
	
	/**
	 * @return Host device's Imei
	 */
	public static String getDeviceImei() {
		String imei = "";
		try {
			// Any exception, such as a missing permission, leaves the empty string.
			imei = ((TelephonyManager)CurrentApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		catch (Exception e) {
			WLog.v("Failed to get device id", e);
		}

		return imei;
	}
	
	/**
	 * @return Host device name.
	 */
	public static String getDeviceName() {
		return Build.MODEL;
	}
	
	/**
	 * @return Host device serial number
	 */
	public static String getDeviceSerialNumber() {
		// Samsung devices: look up the serial number in the system properties
		if(Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			try {
				// Hidden `SystemProperties.get(key, default)` is called by reflection with "Error"
				// as the default for a missing key. `sys.serialnumber` is tried first and then
				// `ril.serialnumber`, whose result, even "Error", is returned as is.
				Class systemProperties = Class.forName("android.os.SystemProperties");
				Method get = systemProperties.getMethod("get", String.class, String.class );
			    String fetchedSerialNo = (String) ( get.invoke(systemProperties, "sys.serialnumber", "Error") ) ;
			    if(fetchedSerialNo.equals("Error")) {
			    	return (String) ( get.invoke(systemProperties, "ril.serialnumber", "Error") );
			    }
			    return fetchedSerialNo;
		    }
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached on other manufacturers or when reflection throws.
		return Build.SERIAL;
	}

	public static String getRunningAppsJson() {
		ActivityManager am;
		PackageManager pm;

		// Any failure getting the context or services yields null instead of throwing.
		try {
			am = (ActivityManager) CurrentApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
			pm = CurrentApplication.getAppContext().getPackageManager();

			if (am == null) {
				return null;
			}
		}
		catch (Exception e) {
			WLog.v("getRunningAppsJson: fail to get ActivityManager, "+e.getMessage());
			return null;
		}

		String result = null;
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

		if (list != null) {
			JSONArray array = new JSONArray();

			// Each entry holds pid, uid and process name, plus a label from the first package of
			// the process when its application info is found. An entry that fails JSON encoding is
			// skipped.
			for (ActivityManager.RunningAppProcessInfo pi : list) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("pid", pi.pid);
					obj.put("uid", pi.uid);
					obj.put("processName", pi.processName);

					try {
						ApplicationInfo ai = pm.getApplicationInfo(pi.pkgList[0], 0);

						if (ai == null) {
							throw new Exception();
						}

						obj.put("label", pm.getApplicationLabel(ai));
					}
					catch (Exception e) {
						WLog.v("getRunningAppsJson: no app info");
					}

					array.put(obj);
				}
				catch (JSONException e1) {
					WLog.v("getRunningAppsJson: json fail: "+e1.getMessage());
				}
			}

			JSONObject object = new JSONObject();

			try {
				object.put("applist", array);
				// Result shape is `{"applist":[...],"length":n}`, where `length` is the size of
				// the process list even if some entries were skipped.
				object.put("length", list.size());

				result = object.toString();
			}
			catch (JSONException e) {
				//not important
			}
		}

		return result;
	}

	private void removeClipboardListener() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && clipboardListener != null) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipboardManager.OnPrimaryClipChangedListener listener =
					(ClipboardManager.OnPrimaryClipChangedListener)clipboardListener;

			clipboard.removePrimaryClipChangedListener(listener);
			clipboardListener = null;
		}
	}

	final void openThreads(boolean fromNotify) {
		WLog.v("HostService: Trying to open threads");
		// Requires `appHost` to be set. On success the Wi-Fi lock is taken and `initComplete`
		// marks the service started.
		if (!appHost.openThread()){
			WLog.w("HostService: Failed to create the open thread");
			handleStartFailure(StartFailure.FAILURE_OPEN_THREAD, fromNotify);
		}
		else{
			WLog.v("HostService: Application open thread created");
			acquireWifiLock();
			initComplete();
		}
	}

	private void setCrashedRunningFlag(boolean running) {
		// `commit` writes synchronously so the flag survives an immediate `killProcess`;
		// multi-process mode lets other processes of the app see it.
		getSharedPreferences("HostService", Context.MODE_MULTI_PROCESS).edit()
				.putBoolean("ServiceCrashedRunning", running).commit();		
	}

	public static int killBackgroundProcess(int processId) {
		// Return codes: 0 success, 1 no application context, 2 no activity manager, 3 no process
		// list, 4 a package kill threw, 5 no process with that pid.
		int result = 0;

		if (CurrentApplication.getAppContext() == null) {
			result = 1;
		}
		else {
			ActivityManager am = (ActivityManager) CurrentApplication.getAppContext()
					.getSystemService(Context.ACTIVITY_SERVICE);

			if (am == null) {
				result = 2;
			}
			else {
				List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

				if (list == null) {
					result = 3;
				}
				else {
					boolean success = true;

					for (ActivityManager.RunningAppProcessInfo pi : list) {
						// Only the first process with a matching pid is handled, and every package
						// in it is tried even after one fails.
						if (pi.pid == processId) {
							// try to kill every package of the process
							String[] pkglist = pi.pkgList;

							for (String pkg: pkglist) {
								WLog.v("killBackgroundProcess (" + processId + "): " + pkg);

								try {
									am.killBackgroundProcesses(pkg);
								}
								catch (Exception e) {
									success = false;
									WLog.w("killBackgroundProcesses fail: " + pkg + ": " + e);
								}
							}
							if (!success) {
								result = 4;
							}

							return result;
						}
					}

					result = 5;
				}
			}
		}

		return result;
	}

	public static void logException(String message) {
		WLog.v("DwApp: " + message);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	//Interface to connect with output from native code
	/////////////////////////////////////////////////////////////////////////////////////////

	public void licenseFailed(String message) {
		// With the dialog enabled the result is forwarded at once and no flag is kept; otherwise
		// the reason and flag are stored.
		if (deviceAdminPrompt.isLicenseDialogEnabled()) {
			deviceAdminPrompt.sendLicenseDialogWithReason(message);
			licenseFailedFlag = false;
		}
		else{
			licenseFailureReason = message;
			licenseFailedFlag = true;
		}
	}

	public void licenseSuccess() {
		if (deviceAdminPrompt.isLicenseDialogEnabled()) {
			deviceAdminPrompt.sendLicenseDialog();
			licenseSucceeded = false;
		}
		else{
			licenseSucceeded = true;
		}
	}

	public void onAddHistoryEvent(long logTime, int type, String message)
	{
		// The message is copied before it is handed to another thread, and the history task runs
		// on the handler.
		message = new String(message);
		
		handler.post(new HistoryEventTask(this, logTime, type, message));
	}

	/**
	 * Called when the service is being created.
	 */
	@Override
	public void onCreate() {
		HostConfig.getInstance().toString();
		WLog.v("HostService: Service created");
		super.onCreate();

		keyboardTracker.setHandler(handler);
		scheduledCloseId = 0;
		// Drops any foreground notification and access request left from an earlier instance
		// before new state is set up.
		this.stopForeground(true);
		accessConfirmer.clearRequest();
		chatNotifier.refreshNotification();
		helpRequestManager.refreshEnabled();
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		proximityDetector.start(this);
		AppHost.setupProximityScreenOffDetector(proximityDetector);
		
		// A toast is shown only when `installAssets` reports it installed a configuration.
		if (AssetInstaller.installAssets(this)) {
			Toast.makeText(getApplicationContext(), R.string.hostservice_asset_config_installed,
					Toast.LENGTH_SHORT).show();
		}

		OnBootReceiver.scheduleDailyWakeup(getApplicationContext());
		// Compares the platform certificate name with "sdk"; `startHost` then skips the RcBridge
		// check for such builds.
		sdkBuild = TextUtils.equals(PlatformKeyChecker.getPlatformCertName(this, false), "sdk");

		passivityManager.onServiceAlive();
	}

	/**
	 * Called when the service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		WLog.v("HostService: Service is about to destroy");

		EnterpriseHelper.getInstance(this).unregisterLicenseReceiver(this);

		proximityDetector.stop();
		unregisterReceiver(connectivityReceiver);

		// Stops immediately, which calls `waitAppClosed(10)` synchronously before the superclass
		// teardown.
		doStop(true);
		removeClipboardListener();
		keyboardTracker.detachHandler();
		AppHost.onServiceDestroy();
		super.onDestroy();
	}

	public void onDwHostPassiveProfileListBegin() {
		handler.post(new PassiveProfileListBeginTask(this));
	}
	
	public void onDwHostPassiveProfileListEnd()	{
		handler.post(new PassiveProfileListEndTask(this));
	}

	public void onDwHostPassiveProfileListEntry(String companyID, String userID,
			String displayName, String password, String gatewayURL, int hostState) {
		handler.post(new PassiveProfileListEntryTask(this, companyID, userID, displayName, password, gatewayURL, hostState));
	}

	public void onHostStatus(int status) {
		WLog.v("Host service: New application status = " + status);

		// Status goes to the handler as message 5 with the status in `arg1`. For status 3 the host
		// id travels in the bundle and reaches `applyState` as `data`.
		Message msg = Message.obtain(null, 5);

		msg.arg1 = status;
		
		if (status == 3) {
			Bundle bundle = new Bundle();

			// The bundle is attached before being filled; it is the same object, so the later
			// `putString` still reaches the message.
			msg.setData(bundle);
			bundle.putString("appHostId", appHost.getHostId());
		}
		
		try {
			messenger.send(msg);
		}
		catch (RemoteException e) {
			WLog.w("HostService: dead link on sending status.", e);
		}
	}

	public void onProfileOpened(String profileName, int connectionCount) {
		if (handler != null) {
			handler.post(new ProfileOpenedTask(this, profileName, connectionCount));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        WLog.v("HostService: Received start id " + startId + ": " + intent);

        // Sticky return lets the system restart the service after its process dies, delivering a
        // null intent that the last branch handles.
        int result = START_STICKY;

        // We want this service to continue running until it is explicitly
		// stopped, so return sticky.
        if (intent != null) {
        	Bundle extras = intent.getExtras();

            if (extras != null && extras.getBoolean("com.prileza.host.OnBootEvent", false)) {
            	WLog.v("HostService: Staring service on boot");

            	passivityManager.refreshConfig();
                startHost(true);
            }
            else if (extras != null && extras.getBoolean("com.prileza.host.OnBootAlarmEvent", false)) {
            	WLog.v("HostService: Staring service on wakeup alarm");
            	startHost(true);
            }
            else if (extras != null && extras.getBoolean("com.prileza.host.OnAdminEnableEvent", false)) {
            	WLog.v("HostService: Continue with device administration");
            	boolean suppressMessages = extras.getBoolean("unattended", false);
            	
            	// An idle host resumes the start at the device-admin step. A busy host only
            	// retries the enterprise license check, which may have been the reason for the
            	// admin request.
            	if (isIdle()) {
        			checkDeviceAdminAndStart(suppressMessages);
            	}
            	else {
	            	// Could be license reqest
	        		EnterpriseHelper state = EnterpriseHelper.getInstance(this);
	        		
	        		if (state.isAdminActiveWithPermission(this)) {
	        			WLog.v("HostService: activate license admin while busy");
						if (EnterpriseHelper.checkLicense(this, suppressMessages)) {
							WLog.i("HostService: wait activateLicense result");
						}
						else {
							state.cancelActivation();
						}
	        		}
            	}
            }
            
            else if (extras != null && extras.getBoolean("com.prileza.host.OnPassiveTicket", false)) {
            	MyCloudTicket ticket = new MyCloudTicket(extras);
            	
            	if (this.status == 4) {
					HostService.releaseStartupPowerLock();
				}
            	
            	// The ticket is dropped when the host is idle or closed and passive mode is off,
            	// or when no passive profiles exist. A running host (3 or 4) connects it at once.
            	if ((this.status == 0 || this.status == 4101)
            			&& !PassiveHostController.isPassiveModeAllowed()) {
            		WLog.i("HostService: wake up mode disabled. Dropping GCM ticket "+ticket.ticket+", cs: "
							+ticket.address+", proto: "+ticket.protocol);
            	}
            	else if (!PassiveHostController.hasPassiveProfiles()) {
            		WLog.i("HostService: no GCM profiles. Dropping GCM ticket "+ticket.ticket+", cs: "
							+ticket.address+", proto: "+ticket.protocol);
            	}
            	else if (status == 3 || status == 4) {
					WLog.v("HostService: starting ticket "+ticket.ticket+", cs: "+ticket.address+", proto: "+ticket.protocol);
					appHost.startCsConnection(ticket);
				}
				else {
					// Otherwise the ticket is queued. From idle or 4101 a ticket-only start
					// begins; at 4099 or 4100 it waits for `waitAppClosed` to post
					// `HostStartTask`, and other states leave it for `applyState` at status 3.
					pendingTickets.add(ticket);
					
					if (this.status == 0 || this.status == 4101) {
						ticketPending = true;
						startForMyCloudTicket(true);
					}
					else if (this.status >= 4099) {
						ticketPending = true;
					}
				}				
            }
            else if (extras != null && extras.getBoolean("com.prileza.host.OnPassiveProfiles", false)) {
				ArrayList<ProfileEntry> list = ProfileEntry.profilesFromBundle(extras);

				mainViewBroadcaster.setPassiveProfiles(list);
				helpRequestManager.setPassivityItems(list);
				passiveProfilesPending = false;

				// The first profile with no error but marked disabled sets the pending flag and
				// updates the access notification with 3, 0; later entries are not examined.
				for (ProfileEntry e : list) {
					if (e.error == 0 && e.disabled) {
						passiveProfilesPending = true;

						hostStatusNotifier.updateAccess(3, 0);
						break;
					}
				}
				if (passiveProfilesPending) {
					if (status == 3 || status == 4) {
						if (appHost != null) {
							AppHost.passiveProfileSubscription();
						}
					}
				}
            }
        }
        else{
        	WLog.v("HostService: Intent is null");

    		// Only a service that was running when its process died restarts the host; the flag is
    		// cleared first so a failed start does not loop.
    		if (getSharedPreferences("HostService", Context.MODE_MULTI_PROCESS).getBoolean("ServiceCrashedRunning", false)) {
    			WLog.v("HostService: Restarting the service after crash");
        		setCrashedRunningFlag(false);
        		startHost(true);    			
    		}
        }

        return result;
    }

	@Override
	public IBinder onBind(Intent intent) {
	    // Clients get the binder of `messenger`, so their messages arrive on `handler`.
	    return messenger.getBinder();
	}

	/////////////////////////////////////////////////////////////////////////////////
	//  Native callbacks to minimize load on JNI thread
	/////////////////////////////////////////////////////////////////////////////////

	public void initMediaProjectionAndroid5(boolean fromNotify) {
		// Android 5 screen capture needs user consent through an activity. Unattended starts can
		// only ask via the failure notification.
		if (!fromNotify) {
			startActivity(Host.getMediaProjectionIntent(this));
		}
		else {
			showFailureNotification(StartFailure.SETUP_PROJECTION);
		}
	}

	public void onChatStart() {
		if (handler != null) {
			handler.post(new ChatStartTask(this));
		}
	}

	public void onGuestMessage(String message) {
		if (handler != null) {
			handler.post(new GuestMessageTask(this, message));
		}
	}

	public void onChatMessage(String message) {
		if (handler != null) {
			handler.post(new ChatMessageTask(this, message));
		}
	}

	public void onChatEnd() {
		if (handler != null) {
			handler.post(new ChatEndTask(this));
		}
	}

	public void onWifiReconnect() {
		if (handler != null) {
			handler.post(new WifiReconnectTask(this));
		}
	}

	public void onPauseHost() {
		handler.post(new PauseHostTask(this));
	}

	public int onConfirmAccess(long operationId, String guestName) {
		// Runs on the calling thread, unlike the posted callbacks, because the native side waits
		// for the returned value.
		return accessConfirmer.requestAccess(operationId, guestName, handler);
	}

	public void onConfirmAccessCancel(long operationId) {
		if (handler != null) {
			handler.post(new ConfirmAccessCancelTask(this, operationId));
		}
	}

	public void onWebConnectOpened(String key, String name, String domain) {
		if (handler != null) {
			handler.post(new WebConnectOpenedTask(this, key, name, domain));
		}
	}

	public void onWebConnectPollStatusChange(String key, int status, int errorCode) {
		if (handler != null) {
			handler.post(new WebConnectPollStatusTask(this, key, status, errorCode));
		}
	}

	public void onHelpInviteCreateResult(String link, int result, int minutes, int logins) {
		handler.post(new HelpInviteCreateResultTask(this, link, result, minutes, logins));
	}

	public void onHelpRequestStatus(int index, int status) {
		// Negative indices are ignored.
		if (handler != null && index >= 0) {
			handler.post(new HelpRequestStatusTask(this, index, status));
		}
	}

	public void sendInjectEvent(Message msg) throws RemoteException {
		if (rcBridge != null) {
			rcBridge.send(msg);
		}
	}

	public void initComplete() {
		// Calling `startService` puts the service in the started state, so it keeps running until
		// `stopSelf` even without bound clients.
		startService(new Intent(this, HostService.class));

		getNotificationManager().cancel(868);
		serviceStarted = true;
	}

	public void saveDtlLog() {
		boolean usesSdcard = AppDirs.hasConfigStorage(true);
		String filename = AppDirs.getSdcardConfigPath("host.txt");

		// With a private configuration directory or no usable storage, the log goes to the public
		// Downloads directory.
		if (Settings.isPrivateConfigDir(this) || !usesSdcard) {
			File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			filename = new File(downloadsDir, "host.txt").getAbsolutePath();
			
			WLog.i("HostService: saving log file "+filename);
		}
		AppHost.saveDtlLog(filename);

		Process process;

		try {
			// The native log is saved first, then `logcat -d` dumps the current buffer to the same
			// path and exits; `waitFor` blocks until it finishes.
			String command = "logcat -v threadtime -d -f " + filename; 
			process = Runtime.getRuntime().exec(command);
			process.waitFor();
		}
		catch (IOException e) {
			WLog.e(e.getLocalizedMessage(), e);
		}
		catch (InterruptedException e) {
			WLog.e(e.getLocalizedMessage(), e);
		}

		Toast.makeText(getApplicationContext(), getString(R.string.hostservice_log_saved, filename),
				Toast.LENGTH_LONG).show();
	}

	public KeyboardTracker getKeyboardTracker() {
		return keyboardTracker;
	}

	public Messenger getRCBridgeMessenger() {
		return rcBridge == null ? null : rcBridge.getMessenger();
	}

	public SonyRemoteControl getSonyRemoteControl() {
		return rcBridge == null ? null : rcBridge.getSonyRemote();
	}

	public boolean hasRcBridgeReboot() {
		return rcBridge == null ? false : rcBridge.supportsInjectEvents();
	}

	public boolean rcBridgeDeviceReboot() {
		// A reboot is attempted only when `hasRcBridgeReboot` reports support; otherwise false is
		// returned.
		return !hasRcBridgeReboot() ? false : rcBridge.reboot();
	}

	public boolean hasRcBridgeShutdown() {
		return rcBridge == null ? false : rcBridge.supportsFrameGrab();
	}

	public boolean rcBridgeDeviceShutdown() {
		// A shutdown is attempted only when `hasRcBridgeShutdown` reports support; otherwise false
		// is returned.
		return !hasRcBridgeShutdown() ? false : rcBridge.shutdown();
	}

	public boolean isIdle() {
		return status == 0;
	
	}

	public void waitAppClosed(int waitSeconds) {
		// Zeroing the id first makes any still-queued scheduled close message stale.
		scheduledCloseId = 0;

		if (this.appHost != null) {
			WLog.v("HostService: Stopping the host");

			// `destroy` returns false when teardown fails, so `result` is true on failure.
			boolean result = !appHost.destroy(waitSeconds);

			rcBridge.disconnect(this);
			rcBridge = new RcBridgeConnection();
			appHost = null;
			this.serviceStarted = false;
			WLog.v("HostService: Host is now stopped");
	
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}

			// Queued tickets keep the service alive and start the host again instead of stopping.
			if (!pendingTickets.isEmpty()) {
				handler.post(new HostStartTask(this));
			}
			else {
				// A requested restart keeps the service alive so HostRestartTask can start it
				// again.
				if (!restartRequested) {
					stopSelf();
				}
				
				// A failed teardown publishes status 4100, leaving the foreground and clearing
				// access and chat. It sets the crash flag when a restart was wanted so the sticky
				// restart starts the host, then kills the process; nothing after this runs.
				if (result) {
					WLog.w("HostService: graceful shutdown failed, terminate the process");

					applyState(4100, null);

					if (restartRequested) {
						setCrashedRunningFlag(true);
					}

					android.os.Process.killProcess(android.os.Process.myPid());
				}

				if (restartRequested) {
					restartRequested = false;
					handler.post(new HostRestartTask(this));
				}
			}
		}
	}

	/**
	 * Shows the "restart required" toast, at most once per 150 seconds unless the state changed
	 */
	void showRestartRequiredNotice() {
		long now = System.currentTimeMillis();
		// Example: a toast at 0 s, another call at 100 s is skipped, and a call at 160 s shows it,
		// unless the restart notice is pending with a non-idle status.
		boolean show = now - lastRestartNoticeTime > 150000L;

		if (restartNoticePending && status != 0) {
			restartNoticePending = false;
			show = true;
		}

		if (show) {
			lastRestartNoticeTime = now;
			Toast.makeText(getApplicationContext(), R.string.restart_required, Toast.LENGTH_LONG).show();
		}
	}

	public boolean doRestart() {
		boolean result = false;

		if (appHost != null) {
			// Only a running host restarts; clearing `ticketPending` keeps `applyState` from
			// stopping the restarted host as a ticket-only start. True means a delayed stop is
			// scheduled.
			if (status == 3 || status == 4) {
				ticketPending = false;
				restartRequested = true;
	
				doStop(false);
	
				result = true;
			}
		}

		return result;
	}

	public void doStop(boolean immediate) {
		// Clearing the crash flag first means a deliberate stop is never undone by a sticky
		// restart.
		setCrashedRunningFlag(false);
		cancelIdleShutdown();
		
		if (appHost == null) {
			WLog.v("HostService: Service is already stopped");
		}
		else {
			appHost.closeThread();

			if (immediate) {
				waitAppClosed(10);
			}
			else if (scheduledCloseId == 0) {
				// `Math.random()` is in [0, 1), giving an int from 0 to 2147483636, and +1 makes
				// it 1 to 2147483637. The id is never 0, which marks no close pending. The close
				// message 6 follows 10 seconds later.
				scheduledCloseId = (int)(Math.random() * 2.147483637E9) + 1;

				Message msg = Message.obtain(null, 6);
				msg.arg1 = scheduledCloseId;
				handler.sendMessageDelayed(msg, 10000);
			}
		}
	}

	public void doStartWithDeviceAdmin(boolean fromNotify, boolean unattended) {
		// Resets enterprise state and drops the license receiver before connecting RcBridge. The
		// callback carries `unattended` and `fromNotify` into the screen-driver start.
		if (appHost != null) {
			EnterpriseHelper.resetState(this);
			
			EnterpriseHelper state = EnterpriseHelper.getInstance(this);
			state.unregisterLicenseReceiver(this);
	
			rcBridge.connect(this, new ScreenDriverStartWithDeviceAdminCallback(this, unattended, fromNotify));
		}
	}
}
