package com.prileza.host;

import static com.prileza.host.TestHost.addMyCloudProfile;
import static com.prileza.host.TestHost.await;
import static com.prileza.host.TestHost.editConfig;
import static com.prileza.host.TestHost.idle;
import static com.prileza.host.TestHost.installedFromPlay;
import static com.prileza.host.TestHost.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.netop.host.v10.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start, stop and licence jobs of HostService, driven through its messenger as the screens
 * drive it, with the engine stand-in behind AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class HostServiceTest {
    private Application app;
    private ServiceController<HostService> controller;
    private HostService service;
    private Messenger messenger;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void createService() {
        controller = Robolectric.buildService(HostService.class).create();
        service = controller.get();
        messenger = new Messenger(service.onBind(new Intent(app, HostService.class)));
    }

    private void send(int what) throws Exception {
        messenger.send(Message.obtain(null, what));
        idle();
    }

    /**
     * The configuration as the settings screens save it: the access password prompt on or
     * already answered, and optionally a web-connect (myCloud) connection.
     */
    private static void configure(boolean askPassword, boolean myCloud) {
        editConfig(config -> {
            config.SetPromptPassword(askPassword);
            if (myCloud) {
                addMyCloudProfile(config);
            }
        });
    }

    /**
     * The loop removes index 0 until none are left, since indices shift after each removal.
     */
    private static void removeProfiles() {
        editConfig(config -> {
            while (config.GetNumConnections() > 0) {
                config.RemoveConnection(0);
            }
        });
    }

    /**
     * Password prompt off and a myCloud profile: the licence-free path to status 3.
     */
    private void startListening() throws Exception {
        configure(false, true);
        createService();
        send(1);
        await(() -> service.status == 3);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void menuStartAsksAccessPasswordThenListensWithOngoingNotification() throws Exception {
        configure(true, true);
        createService();
        send(1);

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(AccessPassword.class.getName(), prompt.getComponent().getClassName());
        // Message 31 carries the AccessPassword screen's answer; promptNextTime false keeps it
        // from asking again.
        Message answer = Message.obtain(null, 31);
        answer.getData().putString("newPassword", "s3cret");
        answer.getData().putBoolean("promptNextTime", false);
        messenger.send(answer);
        await(() -> service.status == 3);

        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.hostService_notification_listening), text(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(service.appHostId);
        assertTrue(service.serviceStarted);
        // A second start while listening changes nothing.
        send(1);
        assertEquals(3, service.status);
    }

    @Test
    public void playInstallWithoutLicenceRunsTrialThatTheHourlyCheckKeeps() throws Exception {
        installedFromPlay();
        configure(false, false);
        createService();
        send(1);
        await(() -> service.status == 3);

        // On a trial, the check keeps the host listening and queues the next 250.
        send(250);
        assertEquals(3, service.status);
        assertTrue(service.handler.hasMessages(250));
    }

    @Test
    public void startWithoutLicenceOrMyCloudDomainsOpensAboutTab() throws Exception {
        // Without configure there is no licence and no myCloud domain, so the start goes to the
        // About tab and the status stays 0.
        createService();
        send(1);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Host.class.getName(), next.getComponent().getClassName());
        assertEquals(About.class.getName(), next.getStringExtra("com.prileza.host.EXTRA_TAB_NAME"));
        assertEquals(0, service.status);
        assertFalse(service.serviceStarted);
    }

    @Test
    public void disconnectRestartAndStop() throws Exception {
        startListening();

        // Message 90 leaves the host listening.
        send(90);
        assertEquals(3, service.status);

        send(7);
        // The delayed close runs after 10 s; the restart then starts the host again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        await(() -> service.status == 3 && service.serviceStarted);

        send(3);
        // Message 3 stops the host after the same 10 s delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        await(() -> service.appHost == null);
        assertFalse(service.serviceStarted);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The default is true, so only an explicit false, written on a normal stop, passes.
        assertFalse(app.getSharedPreferences("HostService", Context.MODE_MULTI_PROCESS)
                .getBoolean("ServiceCrashedRunning", true));
    }

    @Test
    public void hourlyCheckStopsHostWhoseMyCloudDomainsAreGone() throws Exception {
        startListening();
        removeProfiles();

        // Message 250 is the service's own hourly check.
        send(250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        await(() -> service.appHost == null);

        Notification n = notification(13886);
        assertEquals(app.getString(R.string.license_expired), text(n));
    }

    @Test
    public void bootStartsHostWhenLoadAtBootIsSet() throws Exception {
        configure(false, true);
        // This starts from the stored flags and changes only loadAtBoot.
        HostFlags flags = HostConfig.getStartupFlags();
        flags.loadAtBoot = true;
        HostConfig.saveStartupConfig(flags);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("com.prileza.host.OnBootEvent", false));

        createService();
        // The intent the boot receiver started is handed to the service as-is.
        service.onStartCommand(start, 0, 1);
        await(() -> service.status == 3);
    }

    @Test
    public void crashedWhileListeningRestartsWhenRecreated() throws Exception {
        startListening();
        // The process dies while listening; Android recreates the sticky service without an intent.
        configure(false, true);
        createService();
        // The null intent is the sticky restart; the service must start listening again on its
        // own.
        service.onStartCommand(null, 0, 1);
        await(() -> service.status == 3);
    }

    @Test
    public void failedStartFromBootShowsNotification868() throws Exception {
        // An installed package named null.v10 is the neighbour host that makes the start fail.
        PackageInfo neighbour = new PackageInfo();
        neighbour.packageName = "null.v10";
        shadowOf(app.getPackageManager()).installPackage(neighbour);
        createService();

        // A start from the boot alarm reports its failure as notification 868 and leaves no
        // engine.
        service.onStartCommand(new Intent().putExtra("com.prileza.host.OnBootAlarmEvent", true), 0, 1);

        Notification n = notification(868);
        assertEquals(app.getString(R.string.start_failure_neighbor_host), text(n));
        assertNull(service.appHost);
    }
}
