package com.prileza.host.passivity;

import static com.prileza.host.TestHost.addMyCloudProfile;
import static com.prileza.host.TestHost.await;
import static com.prileza.host.TestHost.bindAny;
import static com.prileza.host.TestHost.bindService;
import static com.prileza.host.TestHost.editConfig;
import static com.prileza.host.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.host.Host;
import com.prileza.host.HostService;
import com.prileza.host.config.ProfileSettings;
import com.prileza.host.config.ProgramOptionsSettings;
import com.prileza.host.widgets.ProfilePreferenceWidget;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystem;

/**
 * Wake-up (passive) mode: push registration, poll alarms against the unreachable myCloud server,
 * and push tickets, through the receivers and services as Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class PassiveModeTest {
    private Application app;
    private HostService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A myCloud profile that uses push notifications, and wake-up mode as the settings save it. */
    private static void configure(boolean push, boolean wakeUp) {
        editConfig(config -> {
            addMyCloudProfile(config).setUsePushNotifications(push);
            config.SetAllowPassiveMode(wakeUp);
            // The access password was set up at the first start.
            config.SetPromptPassword(false);
        });
    }

    /**
     * Takes started-service intents off the queue until one for the given class appears. Intents
     * for other classes are consumed and lost; the result is null once the queue is empty.
     */
    private Intent nextStartedService(Class<?> type) {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedService();
        } while (next != null && !type.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Runs the PassiveHost command that was started, as the IntentService's worker does. */
    private void runPassiveHost() {
        Intent command = nextStartedService(PassiveHost.class);
        // onHandleIntent is called directly on the test thread, so the poll and any alarm it arms
        // are done when this returns.
        Robolectric.buildIntentService(PassiveHost.class, command).create().get().onHandleIntent(command);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Whole seconds until the next alarm on the simulated clock; for example, 60000 ms ahead gives
     * 60. There must be an alarm armed, or this throws.
     */
    private long nextPollDelaySeconds() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        return (alarm.triggerAtTime - ShadowSystem.currentTimeMillis()) / 1000;
    }

    /** The service starts with wake-up mode on: it registers for push and arms the poll alarm. */
    private void startWithWakeUpMode() {
        configure(true, true);
        service = Robolectric.buildService(HostService.class).create().get();
        // Runs the PassiveHost command the service start queued; this is the first poll.
        runPassiveHost();
    }

    @Test
    public void wakeUpModeRegistersForPushAndArmsThePollAlarm() {
        startWithWakeUpMode();

        // A non-empty registration id in these preferences is the sign that push registration took
        // place.
        String regId = app.getSharedPreferences("b", Context.MODE_PRIVATE).getString("registration_id", "");
        assertFalse(regId.isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // RTC_WAKEUP, so the poll can wake the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pollReportsTheUnreachableServerOnTheHomeTab() throws Exception {
        startWithWakeUpMode();
        // Drains the service starts from the first poll, so the next one found belongs to the poll
        // the alarm triggers.
        while (nextStartedService(HostService.class) != null) {
            // the profiles reported by the first poll
        }

        firePollAlarm();
        Intent profiles = nextStartedService(HostService.class);
        // The poll's report is delivered to the service the way Android would pass on a start
        // command.
        service.onStartCommand(profiles, 0, 1);
        bindAny(service.onBind(new Intent(app, HostService.class)));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();

        // The Home tab is an embedded activity, found by its id in the host's
        // LocalActivityManager.
        TextView line = (TextView) host.getLocalActivityManager().getActivity("Home").findViewById(R.id.cloudProfileInfo);
        assertTrue(line.getText().toString().contains(app.getString(R.string.my_cloud_server_not_found_error)));
    }

    /** The poll alarm goes off: its receiver hands it to PassiveHost, which polls again. */
    private void firePollAlarm() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        runPassiveHost();
    }

    @Test
    public void pollBacksOffAfterRepeatedFailures() {
        startWithWakeUpMode();
        // The start counts as the first failure. Three failures wait 60 s each, the next three 180
        // s, and then the delay becomes 600 s.
        long[] expected = { 60, 60, 60, 180, 180, 180, 600 };
        assertEquals(expected[0], nextPollDelaySeconds());
        // Each fired alarm is one more failed poll against the unreachable server.
        for (int i = 1; i < expected.length; i++) {
            firePollAlarm();
            assertEquals("failure " + (i + 1), expected[i], nextPollDelaySeconds());
        }
        // A network change retries at the next step's delay without counting a failure.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        runPassiveHost();
        assertEquals(600, nextPollDelaySeconds());
        // Firing again keeps the delay at 600 s, the longest step this schedule reaches.
        firePollAlarm();
        assertEquals(600, nextPollDelaySeconds());
    }

    /** Runs the PassiveHost command the change sent; true when a poll alarm is armed after it. */
    private boolean pollsAfterCommand() {
        runPassiveHost();
        // Searches all scheduled alarms, not just the next one. A false result therefore means the
        // earlier poll alarm was cancelled, because the shadow keeps every alarm that was set.
        return alarms().getScheduledAlarms().stream().anyMatch(alarm -> AlarmBroadcastReceiver.class.getName()
                .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()));
    }

    @Test
    public void wakeUpModeAndCloudProfileChangesReachTheRunningService() {
        // Push on but wake-up mode off, so starting the service arms no poll.
        configure(true, false);
        service = Robolectric.buildService(HostService.class).create().get();
        // Bound, so changes made in the settings screens reach this running service.
        bindService(service);
        // Wake-up mode is toggled on, off and on again. Each click must send a command that arms
        // or cancels the poll.
        while (nextStartedService(PassiveHost.class) != null) {
            // the service's own start, with wake-up mode off
        }
        ProgramOptionsSettings options = Robolectric.buildActivity(ProgramOptionsSettings.class).setup().get();
        idle();

        options.findPreference("allowPassiveMode").performClick(options.getPreferenceScreen());
        idle();
        assertTrue(pollsAfterCommand());
        options.findPreference("allowPassiveMode").performClick(options.getPreferenceScreen());
        idle();
        assertFalse(pollsAfterCommand());
        options.findPreference("allowPassiveMode").performClick(options.getPreferenceScreen());
        idle();
        assertTrue(pollsAfterCommand());

        // The cloud profile switched off in its settings: nothing left to poll.
        ProfileSettings profiles = Robolectric.buildActivity(ProfileSettings.class).setup().get();
        idle();
        ((ProfilePreferenceWidget) profiles.getPreferenceScreen().getPreference(0))
                .getView(null, profiles.getListView()).findViewById(R.id.body).performClick();
        ((CheckBoxPreference) profiles.findPreference("cloud_profile_enabled")).setChecked(false);
        // Leaving the profile screen with back is the step after which PassiveHost must stop
        // polling.
        profiles.onBackPressed();
        idle();
        assertFalse(pollsAfterCommand());
    }

    private Intent pushTicket() {
        // The push broadcast as delivered through the C2DM receive action. The ticket, server
        // address and protocol travel as extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("server_ticket", "T-17");
        push.putExtra("server_address", "cs.example.net");
        push.putExtra("server_protocol", "tcp");
        app.sendBroadcast(push);
        idle();
        // The HostService start the push receiver made from the ticket, or null if it made none.
        return nextStartedService(HostService.class);
    }

    @Test
    public void pushTicketStartsTheStoppedHost() throws Exception {
        configure(true, true);
        service = Robolectric.buildService(HostService.class).create().get();

        Intent ticket = pushTicket();
        assertTrue(ticket.getBooleanExtra("com.prileza.host.OnPassiveTicket", false));
        service.onStartCommand(ticket, 0, 1);

        // Waits until the service posts its foreground notification with id 11.
        await(() -> shadowOf(service).getLastForegroundNotificationId() == 11);
    }

    @Test
    public void ticketsAreDroppedWithoutWakeUpModeOrPushProfiles() throws Exception {
        configure(true, false);
        service = Robolectric.buildService(HostService.class).create().get();
        // Dropped because wake-up mode is off.
        service.onStartCommand(pushTicket(), 0, 1);

        editConfig(config -> {
            config.GetConnection(0).setUsePushNotifications(false);
            config.SetAllowPassiveMode(true);
        });
        // Dropped because no profile uses push, even though wake-up mode is now on.
        service.onStartCommand(pushTicket(), 0, 2);

        // A missing notification can only be shown after waiting. The pause and idle give any late
        // start time to post one.
        Thread.sleep(200);
        idle();
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
