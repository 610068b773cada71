package com.prileza.host;

import static com.prileza.host.TestHost.addMyCloudProfile;
import static com.prileza.host.TestHost.await;
import static com.prileza.host.TestHost.editConfig;
import static com.prileza.host.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import com.netop.host.v10.R;
import com.prileza.host.enterprise.EnterpriseHelper;
import com.prileza.host.enterprise.HostDeviceAdminReceiver;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * Device admin and the Knox licence on a Samsung device (Knox stand-in), through HostService and
 * Host as they join: the first start asks for device admin, and uninstall.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {
    private Application app;
    private HostService service;
    private Messenger messenger;
    private ComponentName admin;
    private DevicePolicyManager dpm;

    @Before
    public void samsungDevice() {
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        ReflectionHelpers.setStaticField(EnterpriseHelper.class, "instance", null);
        admin = new ComponentName(app, HostDeviceAdminReceiver.class);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @After
    public void forgetDevice() {
        ReflectionHelpers.setStaticField(EnterpriseHelper.class, "instance", null);
    }

    /** HostService runs with a myCloud profile and an access password set, and binding to it gives its own binder. */
    private void runService() {
        editConfig(config -> {
            addMyCloudProfile(config);
            config.SetDefaultPassword("pin1");
            config.SetPromptPassword(false);
        });

        service = TestHost.runService();
        messenger = new Messenger(service.onBind(new Intent(app, HostService.class)));
    }

    /** Host opened and started from its menu: the start stops at the device-admin request. */
    private Host startFromMenu() {
        runService();
        Host host = Robolectric.buildActivity(Host.class, new Intent(app, Host.class)).setup().get();
        idle();
        shadowOf((Activity) host).clickMenuItem(R.id.start);
        idle();
        return host;
    }

    private Intent adminRequest(Host host) {
        Intent request = shadowOf((Activity) host).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(0, service.status);
        return request;
    }

    private int licenceDialogs() {
        int n = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.prileza.host.ACTION_LICENSE_DIALOG".equals(sent.getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void grantContinuesTheStartAndTheRefusedLicenceRemovesTheAdmin() throws Exception {
        Host host = startFromMenu();
        Intent request = adminRequest(host);

        // The user grants: Android activates the admin and tells its receiver.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf((Activity) host).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(app).clearStartedServices();
        new HostDeviceAdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        Intent adminEnabled = shadowOf(app).getNextStartedService();
        assertTrue(adminEnabled.getBooleanExtra("com.prileza.host.OnAdminEnableEvent", false));
        service.onStartCommand(adminEnabled, 0, 2);

        await(() -> service.status == 3);
        assertFalse(dpm.isAdminActive(admin));
        AlertDialog dialog = ((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.license_error_fmt, EnterpriseHelper.licenseErrorMessage(201)),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void cancelledRequestStartsWithoutDeviceAdmin() throws Exception {
        Host host = startFromMenu();
        Intent request = adminRequest(host);

        shadowOf((Activity) host).receiveResult(request, Activity.RESULT_CANCELED, null);

        await(() -> service.status == 3);
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void licenceStatusSuccessIsReportedAndCode601IsSilent() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        runService();
        messenger.send(Message.obtain(null, 4));
        idle();
        EnterpriseHelper helper = EnterpriseHelper.getInstance(service);
        int before = licenceDialogs();

        helper.registerLicenseReceiver(service);
        app.sendBroadcast(new Intent("edm.intent.action.license.status")
                .putExtra("edm.intent.extra.license.status", "success")
                .putExtra("edm.intent.extra.license.errorcode", 0));
        idle();
        assertEquals(before + 1, licenceDialogs());
        assertTrue(dpm.isAdminActive(admin));

        helper.registerLicenseReceiver(service);
        app.sendBroadcast(new Intent("edm.intent.action.license.status")
                .putExtra("edm.intent.extra.license.status", "fail")
                .putExtra("edm.intent.extra.license.errorcode", 601));
        idle();
        assertEquals(before + 1, licenceDialogs());
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void uninstallRemovesTheAdminAndAsksAndroidToDeleteThePackage() {
        shadowOf(dpm).setActiveAdmin(admin);
        runService();
        Host host = Robolectric.buildActivity(Host.class, new Intent(app, Host.class)).setup().get();
        idle();

        shadowOf((Activity) host).clickMenuItem(R.id.uninstall_host);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(dpm.isAdminActive(admin));
        Intent delete = shadowOf((Activity) host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }
}
