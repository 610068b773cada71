package com.prileza.host;

import static com.prileza.host.TestHost.await;
import static com.prileza.host.TestHost.bindService;
import static com.prileza.host.TestHost.idle;
import static com.prileza.host.TestHost.myCloudConfig;
import static com.prileza.host.TestHost.sendMessage;
import static com.prileza.host.TestHost.startListening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.prileza.app.CurrentApplication;
import com.prileza.host.stubs.ShadowAppHost;
import com.prileza.host.input.KeyboardTracker;
import com.prileza.rootbridge.LocalRcBridgeService;
import com.prileza.rootbridge.RootBridgeServiceTest;
import com.prileza.utils.common.WLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Screen capture and input as the host runs them: the screen driver that the start picks, the
 * media projection consent, a capture asked for by the engine, key events from the engine and
 * the host-side zoom. The engine stand-in's log tells what reached the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenDriverTest {
    /**
     * Starts from a saved web-connect profile before the service is created, so the service reads
     * the profile when it starts.
     */
    private Application app;
    private HostService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WLog.setVerbosityMode(1);
        // a web-connect profile: the start's licence-free path
        myCloudConfig();
        // This service is never bound here. Each test starts it through its binder, via
        // startFromMenu or sendMessage.
        service = Robolectric.buildService(HostService.class).create().get();
    }

    /** How many lines the engine (and the app) logged that contain the text. */
    private static int logged(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CurrentApplication.logTag)) {
            if (item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }

    private void startFromMenu() throws Exception {
        startListening(service);
    }

    /**
     * A regular install: Android grants the platform's signature permissions (injection, frame
     * buffer) only to a platform-signed build.
     */
    private void regularInstall() {
        // The app's permission check reads this package's requested list. Dropping the two names
        // takes the permissions away for this test.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> granted = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        granted.remove("android.permission.INJECT_EVENTS");
        granted.remove("android.permission.READ_FRAME_BUFFER");
        info.requestedPermissions = granted.toArray(new String[0]);
    }

    @Test
    public void startWithoutAnyBridgeRunsWithoutScreenDriver() throws Exception {
        regularInstall();
        // an RcBridge whose signature can't be matched to the platform's (no system packages here)
        ResolveInfo rcBridge = new ResolveInfo();
        rcBridge.serviceInfo = new ServiceInfo();
        rcBridge.serviceInfo.applicationInfo = new ApplicationInfo();
        rcBridge.serviceInfo.applicationInfo.packageName = "com.example.rcbridge";
        // A bridge that resolves for the connect action but fails the signature match, so the
        // start logs it and passes it over.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.prileza.intent.action.CONNECT_RC_BRIDGE"), rcBridge);
        startFromMenu();
        assertEquals(1, logged("RcBridge without platform signature com.example.rcbridge"));
        // no Samsung handle, no RcBridge, no injection permission, no su, not a Sony device
        assertEquals(1, logged("host: screen driver mode 0"));
        // With no su, the local root bridge cannot start either.
        assertEquals(1, logged("RcBridgeConnection: RootBridge start failed su not found"));
        assertNull(service.getRCBridgeMessenger());
        assertNull(service.getSonyRemoteControl());
        assertFalse(service.hasRcBridgeReboot());
    }

    @Test
    public void platformSignedBuildUsesLocalBridgeWhichReboots() throws Exception {
        // Installs the packages the local bridge needs. Binding LocalRcBridgeService with this
        // exact intent then yields the bridge's own binder.
        RootBridgeServiceTest.installPackages();
        Intent bind = new Intent(app, LocalRcBridgeService.class);
        LocalRcBridgeService bridge = Robolectric.buildService(LocalRcBridgeService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, LocalRcBridgeService.class), bridge.onBind(bind));
        startFromMenu();
        assertEquals(1, logged("host: screen driver mode 1"));
        assertNotNull(service.getRCBridgeMessenger());
        // the bridge's log comes to the app
        assertEquals(1, logged("RcBridge: Supported features has been sent: 3"));
        assertTrue(service.hasRcBridgeShutdown());

        // The reboot runs on the looper. It is counted on the bridge's PowerManager, so it went
        // through the bridge.
        assertTrue(service.rcBridgeDeviceReboot());
        idle();
        assertEquals(1, shadowOf((PowerManager) bridge.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());

        // the host stops: the local bridge is unbound
        sendMessage(service, 3);
        await(() -> service.status == 0);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void sonyDeviceFallsBackToSonyRemoteControl() throws Exception {
        regularInstall();
        // Set before the start, so the start sees this manufacturer when it picks a driver.
        ShadowBuild.setManufacturer("Sony");
        startFromMenu();
        assertEquals(1, logged("host: screen driver mode 2"));
        assertNotNull(service.getSonyRemoteControl());
        assertTrue(service.getSonyRemoteControl().connected);
        // the vendor's access callback came after the session was set up
        assertEquals(1, logged("host: sony session"));
    }

    /**
     * The running engine asks for the projection; Host asks the user; the answer goes back to
     * HostService, which hands it to the engine. Returns the engine's capture back end.
     */
    private MediaProjectionCapture answerConsent(int resultCode) throws Exception {
        startFromMenu();
        bindService(service);
        service.initMediaProjectionAndroid5(false);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertTrue(ask.getBooleanExtra("askMediaProjection", false));
        Activity host = Robolectric.buildActivity(Host.class, ask).setup().get();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // Host's request code for the consent; the result must come back with it.
        assertEquals(47, request.requestCode);
        shadowOf(host).receiveResult(request.intent, resultCode, new Intent());
        idle();
        // the running host keeps its screen driver
        assertEquals(3, service.status);
        // Matches any mode, exactly once: the consent answer did not make the start pick a driver
        // again.
        assertEquals(1, logged("host: screen driver mode"));
        ShadowAppHost engine = Shadow.extract(AppHost.getInstance());
        return engine.getMediaProjectionCapture();
    }

    @Test
    public void grantedProjectionGivesEngineCaptureAnsweringWithDarkFrame() throws Exception {
        MediaProjectionCapture capture = answerConsent(Activity.RESULT_OK);
        assertEquals(1, logged("host: media projection result -1"));
        // a guest's view: the engine asks its capture for a frame
        capture.captureScreen(capture.screenshot.captureBinder, new Point(320, 480));
        idle();
        // no projection token in the consent data: no virtual display, a dark frame instead
        assertEquals(1, logged("MediaProjection: Failed to create virtual display"));
        assertEquals(1, logged("host: frame 320x480 format 1 stride 1280 bytes 614400"));
        assertEquals(1, logged("host: capture answered"));
    }

    @Test
    public void refusedProjectionGivesEngineNoCapture() throws Exception {
        assertNull(answerConsent(Activity.RESULT_CANCELED));
        assertEquals(1, logged("host: media projection result 0"));
    }

    @Test
    public void engineKeysGoThroughTrackerWithLongPressAndReleaseTimeout() throws Exception {
        KeyboardTracker tracker = service.getKeyboardTracker();
        // KEYCODE_A is refused by the tracker; only the menu key (82) is taken.
        assertFalse(tracker.postKeyEvent(KeyEvent.KEYCODE_A, true, false));
        assertTrue(tracker.postKeyEvent(KeyEvent.KEYCODE_MENU, true, false));
        idle();
        assertEquals(1, logged("host: key 82"));
        // held: a long press, then the release after 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, logged("host: key 82"));
        assertEquals(1, logged("KeyboardTracker: long press for keyCode 82"));
        // After a further 15 s with no release, the tracker injects the release itself: a third
        // line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(3, logged("host: key 82"));
        assertEquals(1, logged("KeyboardTracker: button release timeout for keyCode 82"));

        // the service goes away with a key still queued: it is injected, with no timers
        assertTrue(tracker.postKeyEvent(KeyEvent.KEYCODE_MENU, true, false));
        // Detaching with the key still queued injects it once more, and no long-press or release
        // timer follows.
        tracker.detachHandler();
        idle();
        assertEquals(4, logged("host: key 82"));
    }

    @Test
    public void rcBridgeDownloadThatIsGoneGivesNoFile() {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // An id the DownloadManager does not know gives null, not a file.
        assertNull(Host.getDownloadedFileUri(downloads, 42L));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxxhdpi")
    public void hostSideZoomQuartersLargeDenseScreen() {
        ZoomCalculator zoom = new ZoomCalculator();
        zoom.recompute();
        assertEquals(0.25f, zoom.getScale(), 0f);
        assertEquals(new Point(360, 640), zoom.getScaledSize());
        assertEquals(400, zoom.toRealCoordinateX(100));
        assertEquals(2000, zoom.toRealCoordinateY(500));

        // commit() writes synchronously, so the recompute that follows already reads the setting
        // as off.
        app.getSharedPreferences("prefsMultiprocess", 0).edit().putBoolean("settingsHostSideZoom", false).commit();
        zoom.recompute();
        // Zoom off: no scaled size, and coordinates pass through unchanged.
        assertNull(zoom.getScaledSize());
        assertEquals(100, zoom.toRealCoordinateX(100));
        // the settings screen still offers the zoom on such a screen
        assertTrue(ZoomCalculator.needsZoom());
    }
}
