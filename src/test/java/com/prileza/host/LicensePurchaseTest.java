package com.prileza.host;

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

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.netop.host.v10.R;
import com.prileza.host.license.AboutActions;
import com.prileza.host.purchase.VendingHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The licence, trial and purchase jobs: the About tab, the purchase, the licence-key screen, the
 * trial notice and expiry, web-connect setup; and the rules of the licence gate. The trial's clock
 * is the test's clock (its package instrumented).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prileza.host.license")
public class LicensePurchaseTest {
    private Application app;
    private HostService service;
    private Messenger messenger;
    private ActivityController<Host> host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Host leaves the event bus as it does when Android destroys it. */
    @After
    public void tearDown() {
        if (host != null) {
            // Only tests that opened a Host set this field; the Host is torn down in Android's
            // order: pause, then stop, then destroy.
            host.pause().stop().destroy();
        }
    }

    /** The access password prompt already answered, as the settings screens save it. */
    private static void passwordPromptAnswered() {
        editConfig(config -> config.SetPromptPassword(false));
    }

    /** HostService runs, and binding to it gives its own binder, as Android would. */
    private void runService() {
        service = TestHost.runService();
        // Messages sent through this messenger reach the service's own handler, as a bound
        // client's would.
        messenger = new Messenger(service.onBind(new Intent(app, HostService.class)));
    }

    private About openAboutTab() {
        runService();
        // The extra names the tab Host opens first; the tab's activity is then found under the id
        // "About".
        host = Robolectric.buildActivity(Host.class, new Intent(app, Host.class)
                .putExtra("com.prileza.host.EXTRA_TAB_NAME", About.class.getName())).setup();
        idle();
        return (About) host.get().getLocalActivityManager().getActivity("About");
    }

    @Test
    public void aboutTabShowsVersionLicenceAndTrialState() {
        // Started before the tab opens, so About shows a fresh trial: 30 days remaining.
        AboutActions.startTrial();
        About about = openAboutTab();

        String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
        // The text starts with the app name, a newline, then the version.
        assertTrue(text, text.startsWith(HostConfig.getAppName() + "\n" + HostConfig.getAppVersion()));
        assertEquals("Trial: 30 days remaining",
                ((TextView) about.findViewById(R.id.license_status)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.license_setup_webconnect).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.license_setup_perpetual_serial).getVisibility());
        // Not installed from a store: no shop.
        assertEquals(View.GONE, about.findViewById(R.id.license_setup_perpetual_vending).getVisibility());

        // turned: Host saves its tabs' states with its own, and About comes back with them
        Bundle saved = new Bundle();
        // The tabs' states are saved inside Host's own bundle, under "android:states".
        host.saveInstanceState(saved);
        assertNotNull(saved.getBundle("android:states"));
        // recreate builds Host again from the saved state; About has to come back showing the same
        // trial.
        host.recreate();
        idle();
        about = (About) host.get().getLocalActivityManager().getActivity("About");
        assertEquals("Trial: 30 days remaining",
                ((TextView) about.findViewById(R.id.license_status)).getText().toString());
    }

    @Test
    public void purchaseEndsUnpaidWithTheFailureDialog() {
        // Only an install from the store shows the shop button, which stays gone otherwise.
        installedFromPlay();
        About about = openAboutTab();

        Button shop = about.findViewById(R.id.license_setup_perpetual_vending);
        assertEquals(View.VISIBLE, shop.getVisibility());
        shop.performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.about_vending_failure), shadowOf(dialog).getTitle().toString());
        // The failure dialog names the error code, and a failed purchase posts no notification
        // 13887.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(error 6)"));
        assertNull(notification(13887));
    }

    @Test
    public void licenceKeyEnteredIsRefusedWithItsError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runService();
        // A start without a licence ends on the About tab, whose button opens the licence screen.
        messenger.send(Message.obtain(null, 1));
        idle();
        License license = Robolectric.buildActivity(License.class).setup().get();
        idle();
        // The first verdict, asked for on opening, is no error to show.
        assertNull(ShadowToast.getLatestToast());

        ((EditText) license.findViewById(R.id.licenseKeyBox)).setText("ABCD-1234-EFGH");
        license.findViewById(R.id.doneButton).performClick();
        idle();

        // A refused key shows the error toast and leaves the screen open for another try.
        assertEquals(app.getString(R.string.license_toast_onerror), ShadowToast.getTextOfLatestToast());
        assertFalse(license.isFinishing());
    }

    @Test
    public void trialStartsWithItsNoticeAndExpiresWithTheLicenceNotification() throws Exception {
        installedFromPlay();
        passwordPromptAnswered();
        runService();

        messenger.send(Message.obtain(null, 1));
        await(() -> service.status == 3);
        // Notification 13887 opens Host on the About tab.
        Notification notice = notification(13887);
        assertNotNull(notice);
        assertEquals(About.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("com.prileza.host.EXTRA_TAB_NAME"));

        // The store trial's start armed the hourly check by itself; once the trial ended, it stops the host.
        assertTrue(service.handler.hasMessages(250));
        // 31 days is past the 30-day trial; idleFor then runs the main-looper messages that fall
        // due in the next 11 seconds, the pending check among them.
        ShadowSystemClock.advanceBy(Duration.ofDays(31));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The expired trial stops the host and posts notification 13886 with the expiry text.
        await(() -> service.appHost == null);
        assertEquals(app.getString(R.string.license_expired),
                String.valueOf(notification(13886).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Started again: the gate refuses and Host offers the purchase.
        messenger.send(Message.obtain(null, 1));
        idle();
        // The refusal opens Host with the error and purchase extras, and the status stays 0.
        Intent error = shadowOf(app).getNextStartedActivity();
        assertTrue(error.getBooleanExtra("marketLicenseError", false));
        assertTrue(error.getBooleanExtra("licenseOptionPurchase", false));
        assertEquals(0, service.status);
    }

    @Test
    public void boughtLicenceIsConfirmedAndStartsTheHost() throws Exception {
        installedFromPlay();
        passwordPromptAnswered();
        // Only a test's own call makes the store report the licence item owned.
        InAppBillingService.setOwned(app, VendingHelper.getDefaultProductId());
        About about = openAboutTab();

        about.findViewById(R.id.license_setup_perpetual_vending).performClick();
        idle();
        // The store reports the item as owned, so the click confirms the licence instead of buying
        // and the host starts, reaching status 3.
        assertEquals(app.getString(R.string.market_already_purchased), ShadowToast.getTextOfLatestToast());
        await(() -> service.status == 3);
    }

    @Test
    public void webConnectSetupReportsTheUnreachableServer() throws Exception {
        // With this extra a successful setup would end the trial; here the server cannot be
        // reached.
        WebConnectSetup setup = Robolectric.buildActivity(WebConnectSetup.class,
                new Intent(app, WebConnectSetup.class).putExtra("isDeleteTrialOnSuccess", true)).setup().get();
        ((EditText) setup.findViewById(R.id.webconnect_url)).setText("https://cloud.example.net");
        ((EditText) setup.findViewById(R.id.webconnect_username)).setText("host1");
        ((EditText) setup.findViewById(R.id.webconnect_password)).setText("secret");
        // The trial starts after the screen but before the submit, so whether it survives the
        // failure can be checked.
        AboutActions.startTrial();

        setup.findViewById(R.id.webconnect_submit).performClick();
        // The submit works in the background; isWorking turns false once it has ended.
        await(() -> !setup.isWorking.get());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.webconnect_error_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("error"));
        // The trial stays: only a successful setup ends it.
        AboutActions.refresh();
        // State 1 is the running trial, as right after startTrial.
        assertEquals(1, AboutActions.getTrialState());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button closes the setup screen.
        assertTrue(setup.isFinishing());
    }

    @Test
    public void marketResultSettlesOnlyForLicenceTrialOrMyCloud() {
        LicenseStatusNotifier notifier = new LicenseStatusNotifier(app);
        AppHost host = new AppHost();

        Bundle trialAndInvalid = new Bundle();
        trialAndInvalid.putBoolean("marketLicenseTryTrial", true);
        trialAndInvalid.putBoolean("marketLicenseInvalid", true);
        // A trial wins over an invalid licence: the result counts as settled.
        assertTrue(notifier.handleMarketResult(app, trialAndInvalid, host));

        Bundle invalid = new Bundle();
        invalid.putBoolean("marketLicenseInvalid", true);
        invalid.putBoolean("licenseOptionPurchase", true);
        // An invalid licence is not settled and opens Host with the error, here offering the
        // purchase.
        assertFalse(notifier.handleMarketResult(app, invalid, host));
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(Host.class.getName(), error.getComponent().getClassName());
        assertTrue(error.getBooleanExtra("marketLicenseError", false));

        Bundle key = new Bundle();
        key.putString("licenseKey", "ABCD-1234-EFGH");
        // A licence key alone is not settled, and a null bundle is not either, without throwing.
        assertFalse(notifier.handleMarketResult(app, key, host));
        assertFalse(notifier.handleMarketResult(app, null, host));
    }

    @Test
    public void trialRunsThirtyDaysAndItsNoticeShowsOnce() {
        AboutActions.refresh();
        // No trial started yet: state 0.
        assertEquals(0, AboutActions.getTrialState());

        AboutActions.startTrial();
        assertEquals(1, AboutActions.getTrialState());
        assertTrue(AboutActions.hasTrialNotice());
        // Once marked shown, the notice stays hidden after a refresh.
        VendingHelper.markTrialShown();
        AboutActions.refresh();
        assertFalse(AboutActions.hasTrialNotice());

        // After 29 days and 1 hour, 23 hours are left, which counts as 1 day: remaining days round
        // up.
        ShadowSystemClock.advanceBy(Duration.ofDays(29).plusHours(1));
        AboutActions.refresh();
        assertEquals(1, AboutActions.getDaysRemaining());

        // One more day, 30 days and 1 hour in, and the trial has ended: state 2.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        AboutActions.refresh();
        assertEquals(2, AboutActions.getTrialState());
        // A second start gives no new trial.
        AboutActions.startTrial();
        assertEquals(2, AboutActions.getTrialState());
    }

    @Test
    public void endedTrialStaysEnded() {
        AboutActions.startTrial();
        // apply ends the trial; state 0 then holds, and a new start is refused.
        AboutActions.apply();
        assertEquals(0, AboutActions.getTrialState());
        AboutActions.startTrial();
        assertEquals(0, AboutActions.getTrialState());
        assertFalse(AboutActions.hasTrialNotice());
    }
}
