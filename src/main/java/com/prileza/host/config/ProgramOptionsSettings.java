/*
 * Settings screen for the host's startup options, device administration, remote-control extras,
 * passive mode and config location. syncPreferences copies HostConfig's startup flags and the live
 * enterprise state into the default shared preferences and the checkboxes; it runs in onCreate and
 * again on every onResume. savePreferences carries edits back to HostConfig and to the
 * multi-process file. Checkbox changes go through separate listener classes, some of which call
 * back into this activity to show numbered dialogs or start activities. Dialogs 1, 2, 4, 5 and 6
 * are built in onCreateDialog, and 5 and 6 are refilled from their arguments in onPrepareDialog.
 */
package com.prileza.host.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.netop.host.v10.R;
import com.prileza.host.Host;
import com.prileza.host.HostConfig;
import com.prileza.host.HostFlags;
import com.prileza.host.PackageAddedReceiverRegistrar;
import com.prileza.host.ServiceListener;
import com.prileza.host.Settings;
import com.prileza.host.ZoomCalculator;
import com.prileza.host.Branding;
import com.prileza.host.enterprise.EnterpriseHelper;
import com.prileza.utils.IdentityUtils;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

public class ProgramOptionsSettings extends AbstractSettings implements ServiceListener {

    /**
     * Holds the package-added registration used by Host.installRcBridge; it is stopped in
     * onDestroy.
     */
    private PackageAddedReceiverRegistrar packageAddedRegistrar = new PackageAddedReceiverRegistrar();
    private Preference.OnPreferenceChangeListener privateConfigDirListener;
    private Preference.OnPreferenceChangeListener deviceAdminListener;
    private Preference.OnPreferenceChangeListener passiveModeListener;
    /**
     * Registered on the default preferences only between onResume and onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new PrefsChangeListener(this);
    private BroadcastReceiver dynamicReceiver = new DynamicBroadcastReceiver(this);
    /**
     * Non-null only while a LicenseStatusReceiver is registered; the receiver clears it itself, or
     * onStop does, so unregisterReceiver runs once per registration.
     */
    BroadcastReceiver licenseReceiver;

    /**
     * Builds an intent that opens this screen from any context, since NEW_TASK is set, carrying
     * the Play services status. onConnected reads both extras, removes them and shows the matching
     * dialog.
     */
    public static Intent createIntent(Context context, int playServicesResult) {
        Intent intent = new Intent(context, ProgramOptionsSettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putBoolean("extraWakeupWasDisabled", true);
        extras.putInt("extraCheckPlayServicesCode", playServicesResult);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Recoverable statuses get dialog 5, whose configure button leads on to Google's resolution
     * dialog 4; any other status gets dialog 6, which only reports it.
     */
    final void showPlayServicesDialog(int playServicesStatus) {
        Bundle dialogData = new Bundle();
        dialogData.putInt("extraCheckPlayServicesCode", playServicesStatus);
        if (GooglePlayServicesUtil.isUserRecoverableError(playServicesStatus)) {
            showDialog(5, dialogData);
        } else {
            showDialog(6, dialogData);
        }
    }

    // Stores the edited preferences into the host configuration.
    static void savePreferences(ProgramOptionsSettings settings) {
        // Each flag is read with its own default: host-side zoom defaults to true, the others to
        // false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        HostConfig.getInstance();
        HostFlags startupFlags = HostConfig.getStartupFlags();
        startupFlags.loadAtBoot = prefs.getBoolean("settingsLoadAtBoot", false);
        startupFlags.startAtLoad = prefs.getBoolean("settingsStartAtLoad", false);
        startupFlags.hostSideZoom = prefs.getBoolean("settingsHostSideZoom", true);
        startupFlags.allowPassiveMode = prefs.getBoolean("allowPassiveMode", false);
        boolean privateConfigDir = prefs.getBoolean("settingsPrivateConfigDir", false);

        // Zoom and config-dir choices are committed synchronously to the multi-process file first,
        // so they are stored even when the startup-config save below is skipped.
        SharedPreferences.Editor edit = settings.getSharedPreferences("prefsMultiprocess", Context.MODE_MULTI_PROCESS).edit();
        edit.putBoolean("settingsHostSideZoom", startupFlags.hostSideZoom);
        edit.putBoolean("settingsPrivateConfigDir", privateConfigDir);
        edit.commit();

        // With no config storage and the private dir off there is nowhere to write, so only a
        // toast is shown; otherwise the save result is just logged.
        if (!AppDirs.hasConfigStorage(true) && !privateConfigDir) {
            Toast.makeText(settings, R.string.settings_no_storage, Toast.LENGTH_LONG).show();
        } else if (HostConfig.saveStartupConfig(startupFlags)) {
            WLog.v("ProgramOptionsSettings: saved");
        } else {
            WLog.v("ProgramOptionsSettings: not saved");
        }
    }

    /**
     * The box is checked only when enterprise is both enabled and active; without MDM the method
     * does nothing because onCreate removed the admin category.
     */
    final void updateDeviceAdminPreference() {
        if (EnterpriseHelper.isMdmEnabled(this)) {
            boolean isChecked = Settings.isEnterpriseEnabled(this) && Settings.isEnterpriseActive(this);
            ((CheckBoxPreference) findPreference("settingsDeviceAdmin")).setChecked(isChecked);
        }
    }

    private void syncPreferences() {
        boolean isAdminActive;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        HostConfig.getInstance();
        final HostFlags startupFlags = HostConfig.getStartupFlags();
        isAdminActive = EnterpriseHelper.getInstance(this).isAdminActive();

        // These writes happen before onResume registers prefsChangeListener, so they do not reach
        // it.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("settingsLoadAtBoot", startupFlags.loadAtBoot);
        edit.putBoolean("settingsStartAtLoad", startupFlags.startAtLoad);
        // Device-admin state comes from the live admin status, not from the startup flags.
        edit.putBoolean("settingsDeviceAdmin", isAdminActive);
        edit.putBoolean("allowPassiveMode", startupFlags.allowPassiveMode);
        edit.putBoolean("settingsPrivateConfigDir", Settings.isPrivateConfigDir(this));
        edit.commit();

        CheckBoxPreference loadAtBootPref = (CheckBoxPreference) findPreference("settingsLoadAtBoot");
        loadAtBootPref.setChecked(startupFlags.loadAtBoot);

        CheckBoxPreference startAtLoadPref = (CheckBoxPreference) findPreference("settingsStartAtLoad");
        startAtLoadPref.setChecked(startupFlags.startAtLoad);

        // Zoom and passive-mode entries may have been removed in onCreate, hence the null checks;
        // onCreate never removes load-at-boot or start-at-load.
        CheckBoxPreference zoomPref = (CheckBoxPreference) findPreference("settingsHostSideZoom");
        if (zoomPref != null) {
            zoomPref.setChecked(startupFlags.hostSideZoom);
        }

        CheckBoxPreference  passiveModePref = (CheckBoxPreference) findPreference("allowPassiveMode");
        if (passiveModePref != null) {
            passiveModePref.setChecked(startupFlags.allowPassiveMode);
        }

        Boolean rcBridgePresent = (IdentityUtils.getRcBridgePackageName(this, false) != null);
        if (rcBridgePresent) {
            final Preference installPreference = findPreference("install_rcbridge");
            if (installPreference != null) {
                // The title doubles as state: onPreferenceTreeClick starts an install only while
                // the title equals install_rcbridge_title.
                if (IdentityUtils.isRcBridgeInstalled(this)) {
                    installPreference.setTitle(R.string.rcbridge_installed_title);
                    installPreference.setSummary(R.string.rcbridge_installed_summary);
                } else {
                    installPreference.setTitle(R.string.install_rcbridge_title);
                    installPreference.setSummary(R.string.install_rcbridge_summary);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001 is the request code given to Google's error dialog in dialog 4; either OK or cancel
        // counts, and passive mode is ticked only if Play services is now available.
        if (requestCode == 9001) {
            if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
                    && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                ((CheckBoxPreference) findPreference("allowPassiveMode")).setChecked(true);
            }
        } else if (requestCode == 3) {
            // Request 3 comes from DeviceAdminChangeListener's add-admin activity; the license
            // receiver is registered only when that returned OK and checkLicense returned true.
            if (resultCode == Activity.RESULT_OK && EnterpriseHelper.checkLicense(this, false)) {
                licenseReceiver = new LicenseStatusReceiver(this);
                registerReceiver(licenseReceiver, new IntentFilter("edm.intent.action.license.status"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Boolean hostSideZoomSupported;

        setTitle(R.string.settings_general);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.program_options_settings);

        // Without MDM the whole admin category is removed, and every later admin lookup sits
        // behind this same check.
        if (EnterpriseHelper.isMdmEnabled(this)) {
            Preference adminPref = findPreference("settingsDeviceAdmin");
            adminPref.setSummary(Branding.formatWithCompanyName(this,
                    R.string.settings_device_admin_summary_fmt));
            updateDeviceAdminPreference();

            deviceAdminListener = new DeviceAdminChangeListener(this);
            findPreference("settingsDeviceAdmin").setOnPreferenceChangeListener(deviceAdminListener);
        } else {
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(findPreference("admin_category"));
        }

        hostSideZoomSupported = ZoomCalculator.needsZoom();
        Boolean rcBridgePresent = (IdentityUtils.getRcBridgePackageName(this, false) != null);

        // Example: zoom needed but no RC bridge keeps the category and removes only
        // install_rcbridge; only when both are absent is the category dropped.
        if (!hostSideZoomSupported && !rcBridgePresent) {
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(findPreference("rc_category"));
        } else {
            PreferenceCategory remoteCategory = (PreferenceCategory) findPreference("rc_category");
            if (!hostSideZoomSupported) {
                remoteCategory.removePreference(findPreference("settingsHostSideZoom"));
            }
            if (!rcBridgePresent) {
                remoteCategory.removePreference(findPreference("install_rcbridge"));
            }
        }

        // Passive mode is offered only when isPushNotificationEnabled() is true. The same check
        // gates the push-notification entries in CloudProfileSettings.
        if (!Branding.isPushNotificationEnabled()) {
            PreferenceCategory startupCategory = (PreferenceCategory) findPreference("startup_category");
            if (startupCategory != null) {
                startupCategory.removePreference(findPreference("allowPassiveMode"));
            }
        } else {
            passiveModeListener = new PassiveModeChangeListener(this);
            findPreference("allowPassiveMode").setOnPreferenceChangeListener(passiveModeListener);
        }

        // Attached unconditionally, so "settingsPrivateConfigDir" has to exist in
        // program_options_settings.
        privateConfigDirListener = new PrivateConfigDirChangeListener(this);
        findPreference("settingsPrivateConfigDir").setOnPreferenceChangeListener(privateConfigDirListener);

        // Fills the checkboxes before first display; onResume repeats this after every return to
        // the screen.
        syncPreferences();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialog 1 reports a license failure and needs a "reason" string in args, which
        // LicenseStatusReceiver supplies.
        if (id == 1) {
            String message = getString(R.string.license_error_fmt, args.getString("reason"));
            return new AlertDialog.Builder(ProgramOptionsSettings.this)
                    .setMessage(message)
                    .setTitle(R.string.license_caption_error)
                    .setNeutralButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 2) {
            return new AlertDialog.Builder(ProgramOptionsSettings.this)
                    .setMessage(R.string.license_success_busy)
                    .setNeutralButton(android.R.string.ok, null)
                    .create();
        }
        // Google's resolution dialog for the status in args, defaulting to SUCCESS; its result
        // returns to onActivityResult with code 9001.
        if (id == 4) {
            int playServicesStatus;
            playServicesStatus = args.getInt("extraCheckPlayServicesCode", ConnectionResult.SUCCESS);
            return GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 9001);
        }
        // Created with a null positive listener; onPrepareDialog attaches one that carries the
        // current args.
        if (id == 5) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.settings_po_wakeup_disabled_recover)
                    .setPositiveButton(R.string.settings_po_wakeup_configure_btn, null)
                    .setNegativeButton(R.string.settings_po_wakeup_close_btn, null)
                    .create();
        }
        // The message given here is overwritten in onPrepareDialog with text built from the status
        // in args.
        if (id == 6) {
            return new AlertDialog.Builder(this)
                    .setMessage("_")
                    .setNeutralButton(R.string.settings_po_wakeup_close_btn, null)
                    .create();
        }
        // Other ids, including 101 from onPreferenceTreeClick, go to the superclass.
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        packageAddedRegistrar.stop(this);

        deviceAdminListener = null;
        passiveModeListener = null;
        privateConfigDirListener = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Matches the registration in onResume, so the listener never runs while the screen is
        // paused.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        String key = preference.getKey();
        // Once syncPreferences shows the installed title, clicks on this entry do nothing here.
        if (key != null && key.equals("install_rcbridge") &&
            preference.getTitle().toString().equals(getString(R.string.install_rcbridge_title))) {

            if (Host.installRcBridge(ProgramOptionsSettings.this, packageAddedRegistrar, ProgramOptionsSettings.class) == false) {
                final String errorMessage = getString(R.string.rcbridge_downloading_failed);
                final String title = getString(R.string.rcbridge_package_title);

                Bundle args = new Bundle();
                args.putString("message", errorMessage);
                args.putString("header", title);

                // Dialog 101 receives the failure message and header through args.
                showDialog(101, args);
            }
        }
        // Always reports the click as not consumed, install or not.
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Managed dialogs are reused, so the positive listener is replaced on each showing to
        // carry that call's args.
        if (id==5) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.settings_po_wakeup_configure_btn),
                    new WakeupConfigureClickListener(this, args));
            return;
        }
        if (id==6) {
            // The format receives Google's error string for the status followed by the raw status
            // code.
            int playServicesStatus = args.getInt("extraCheckPlayServicesCode", ConnectionResult.SUCCESS);
            AlertDialog alertDialog = (AlertDialog) dialog;
            String playServicesResult = GooglePlayServicesUtil.getErrorString(playServicesStatus);
            String errorMessage = getString(R.string.settings_po_wakeup_disabled_fatal_fmt, playServicesResult, playServicesStatus);
            alertDialog.setMessage(errorMessage);
            return;
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    protected void onResume() {
        // Sync runs before the listener is registered so its writes do not trigger
        // prefsChangeListener; the admin box is then refreshed from the live enterprise state.
        super.onResume();
        syncPreferences();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsChangeListener);

        updateDeviceAdminPreference();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The permission argument means only senders holding it can deliver the granted action;
        // onStop unregisters under the same MDM check.
        if (EnterpriseHelper.isMdmEnabled(this)) {
            registerReceiver(dynamicReceiver, new IntentFilter(EnterpriseHelper.grantedAction), "com.netop.host.DYNAMIC_BROADCASTS", null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (licenseReceiver != null) {
            unregisterReceiver(licenseReceiver);
            licenseReceiver = null;
        }

        if (EnterpriseHelper.isMdmEnabled(this)) {
            unregisterReceiver(dynamicReceiver);
        }
    }

    @Override
    public final void onConnected() {
        // The wakeup extras are removed after use, so later reconnections of the same activity do
        // not show the dialog again.
        if (getService() != null && getIntent().getBooleanExtra("extraWakeupWasDisabled", false)) {
            getIntent().removeExtra("extraWakeupWasDisabled");
            int playServicesStatus = getIntent().getIntExtra("extraCheckPlayServicesCode", ConnectionResult.SUCCESS);
            getIntent().removeExtra("extraCheckPlayServicesCode");

            showPlayServicesDialog(playServicesStatus);
        }
    }

    /**
     * No service broadcasts are handled: getFilter returns an empty filter and onBroadcast ignores
     * everything.
     */
    @Override
    public final void onBroadcast(String action, Bundle extras) {
    }

    @Override
    public final IntentFilter getFilter() {
        return new IntentFilter();
    }

    @Override
    public final void onDisconnected() {
    }
}
