package com.prileza.host.config;

import static com.prileza.host.TestHost.bindService;
import static com.prileza.host.TestHost.engineLog;
import static com.prileza.host.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.CheckBoxPreference;

import com.netop.host.v10.R;
import com.google.android.gms.common.ConnectionResult;
import com.prileza.host.HostConfig;
import com.prileza.host.HostService;
import com.prileza.host.Settings;
import com.prileza.host.enterprise.EnterpriseHelper;
import com.prileza.host.enterprise.HostDeviceAdminReceiver;
import com.prileza.utils.common.AppDirs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The general options screen: each option does what it says and is shown again on reopening. */
@RunWith(RobolectricTestRunner.class)
public class ProgramOptionsSettingsTest {

    @After
    public void forgetDevice() {
        // EnterpriseHelper keeps its instance in a static field. Clearing it lets each test read
        // the manufacturer afresh.
        ReflectionHelpers.setStaticField(EnterpriseHelper.class, "instance", null);
    }

    private static ProgramOptionsSettings open() {
        return Robolectric.buildActivity(ProgramOptionsSettings.class).setup().get();
    }

    private static void click(ProgramOptionsSettings screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    private static boolean checked(ProgramOptionsSettings screen, String key) {
        return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
    }

    private static void playServicesEnabled(boolean enabled) {
        // Installing again under the same package name replaces the earlier info, so the enabled
        // flag can be flipped during a test.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void startupFlagsAreSavedAndShownAgain() {
        // The flags are saved only with external storage mounted; the no-storage test shows the
        // other case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<ProgramOptionsSettings> controller = Robolectric.buildActivity(ProgramOptionsSettings.class).setup();
        ProgramOptionsSettings screen = controller.get();
        // The device-admin group appears only on the manufacturer used in the device-admin test.
        assertNull("not a Samsung device: no device-admin option", screen.findPreference("admin_category"));

        click(screen, "settingsLoadAtBoot");
        click(screen, "settingsStartAtLoad");
        assertTrue(HostConfig.getStartupFlags().loadAtBoot);
        assertTrue(HostConfig.getStartupFlags().startAtLoad);

        // The screen is torn down fully. The reopened one must read the flags back from storage.
        controller.pause().stop().destroy();
        screen = open();
        assertTrue(checked(screen, "settingsLoadAtBoot"));
        assertTrue(checked(screen, "settingsStartAtLoad"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void hostSideZoomOnAFullHdScreenIsSavedForTheOtherProcesses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        ProgramOptionsSettings screen = open();
        // Toggles from whatever the default is on this screen, so the test holds for either
        // default.
        boolean zoom = checked(screen, "settingsHostSideZoom");

        click(screen, "settingsHostSideZoom");

        assertEquals(!zoom, HostConfig.getStartupFlags().hostSideZoom);
        // Read through Settings as the other processes read it, not only from the startup flags.
        assertEquals(!zoom, Settings.isHostSideZoomEnabled(context));
        assertEquals(!zoom, checked(open(), "settingsHostSideZoom"));
        // and the engine takes the new zoom at once
        assertTrue(engineLog().contains("zoom " + !zoom));
    }

    @Test
    public void withoutStorageTheFlagsAreNotSaved() {
        // The first click must toast and leave the flag unsaved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ProgramOptionsSettings screen = open();

        click(screen, "settingsLoadAtBoot");

        assertEquals(screen.getString(R.string.settings_no_storage), ShadowToast.getTextOfLatestToast());
        assertFalse(HostConfig.getStartupFlags().loadAtBoot);
    }

    @Test
    public void privateFolderMovesConfigurationAndLicence() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        File sdcard = new File(AppDirs.getSdcardConfigPath(null));
        sdcard.mkdirs();
        // An empty licence file. Only its presence is checked after each move.
        new FileOutputStream(new File(sdcard, "host.lic")).close();
        // Writes host.xml to the external folder, so there is a configuration to move.
        HostConfig.saveStartupConfig(HostConfig.getStartupFlags());
        ProgramOptionsSettings screen = open();

        click(screen, "settingsPrivateConfigDir");

        assertTrue(Settings.isPrivateConfigDir(context));
        assertTrue(new File(context.getFilesDir(), "host.xml").exists());
        assertTrue(new File(context.getFilesDir(), "host.lic").exists());
        // Moving removes the external copy.
        assertFalse(new File(sdcard, "host.xml").exists());

        click(screen, "settingsPrivateConfigDir");

        assertFalse(Settings.isPrivateConfigDir(context));
        assertTrue(new File(sdcard, "host.xml").exists());
        assertTrue(new File(sdcard, "host.lic").exists());
        // Moving back removes the private copy of the licence.
        assertFalse(new File(context.getFilesDir(), "host.lic").exists());
    }

    @Test
    public void wakeupModeWaitsForPlayServices() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        playServicesEnabled(false);
        // Bound before the screen opens.
        bindService(Robolectric.buildService(HostService.class).create().get());
        ProgramOptionsSettings screen = open();

        click(screen, "allowPassiveMode");
        // The option stays off while Play services are disabled.
        assertFalse(checked(screen, "allowPassiveMode"));
        AlertDialog dialog = ((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(screen.getString(R.string.settings_po_wakeup_disabled_recover), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent resolution = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, resolution.getAction());

        // Enabled before the result arrives. The screen checks again on return, then checks and
        // saves the option.
        playServicesEnabled(true);
        shadowOf(screen).receiveResult(resolution, Activity.RESULT_OK, null);
        idle();
        assertTrue(checked(screen, "allowPassiveMode"));
        assertTrue(HostConfig.getStartupFlags().allowPassiveMode);
    }

    @Test
    public void openedFromTheWakeupDisabledNotificationExplainsOnce() {
        Context context = RuntimeEnvironment.getApplication();
        bindService(Robolectric.buildService(HostService.class).create().get());

        ActivityController<ProgramOptionsSettings> controller = Robolectric.buildActivity(ProgramOptionsSettings.class,
                ProgramOptionsSettings.createIntent(context, ConnectionResult.SERVICE_DISABLED)).setup();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.settings_po_wakeup_disabled_recover), shadowOf(dialog).getMessage().toString());

        dialog.dismiss();
        // Pause and resume after dismissing. The explanation must not come back.
        controller.pause().resume();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deviceAdminOnSamsungIsRemovedWhenTheKnoxLicenceIsRefused() {
        ShadowBuild.setManufacturer("samsung");
        // Run again after setting the manufacturer, so EnterpriseHelper is built for it.
        forgetDevice();
        Context context = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(context, HostDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ProgramOptionsSettings screen = open();
        assertNotNull(screen.findPreference("admin_category"));

        click(screen, "settingsDeviceAdmin");
        // Not checked yet: the option waits for the device-admin result.
        assertFalse(checked(screen, "settingsDeviceAdmin"));
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Active before the result arrives, so the removal below is observable.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        idle();

        assertFalse(checked(screen, "settingsDeviceAdmin"));
        assertFalse(dpm.isAdminActive(admin));
        AlertDialog dialog = ((AlertDialog) ShadowDialog.getLatestDialog());
        // The licence answer 201 refuses. The admin is removed, the option stays off, and the
        // message shows the error text for 201.
        assertEquals(screen.getString(R.string.license_error_fmt, EnterpriseHelper.licenseErrorMessage(201)),
                shadowOf(dialog).getMessage().toString());
        // The licence receiver is dropped once the answer has come.
        assertNull(screen.licenseReceiver);
    }
}
