package com.prileza.host;

import static com.prileza.host.TestHost.bindAny;
import static com.prileza.host.TestHost.listServiceRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.utils.common.AppDirs;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen: Host with its tabs, the Home tab (MainView), History and Messages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HostService service;

    /** Android's part: whoever binds HostService gets the given binder; then the launcher starts Host. */
    private Host launch(IBinder binder) {
        // Every bind, whatever its intent, receives this binder.
        bindAny(binder);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        return host;
    }

    /** Runs what is due on the main thread, including the next frames (menus are prepared on a frame). */
    private static void idle() {
        // Each call also moves the clock on by 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Host launchWithService() {
        Intent bind = new Intent(app, HostService.class);
        service = Robolectric.buildService(HostService.class, bind).create().get();
        return launch(service.onBind(bind));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void broadcast(String action, String key, int value) {
        // Sent with a receiver permission; receivers not granted it never get it.
        app.sendBroadcast(new Intent(action).putExtra(key, value), "com.netop.host.DYNAMIC_BROADCASTS");
        idle();
    }

    /** The menu Android had Host create for its action bar. */
    private static Menu optionsMenu(Host host) {
        // Read by reflection, so renaming Host's private field breaks every menu test.
        return ReflectionHelpers.getField(host, "optionsMenu");
    }

    private static void menu(Host host, int id) {
        // Runs the item as a tap would, then lets the main thread catch up.
        optionsMenu(host).performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void launchShowsFourTabsWithTheServiceBound() {
        Host host = launchWithService();

        // A messenger here means the connection callback has already run during setup.
        assertNotNull(host.hostServiceConnection.getMessenger());
        assertEquals(4, host.getTabWidget().getTabCount());
        assertTrue(host.getCurrentActivity() instanceof MainView);
        assertEquals("Status: Stopped", text(host.getCurrentActivity(), R.id.statusText));
        Class<?>[] tabs = {MainView.class, HelpRequest.class, History.class, About.class};
        for (int i = 0; i < tabs.length; i++) {
            host.getTabHost().setCurrentTab(i);
            idle();
            assertEquals(tabs[i], host.getCurrentActivity().getClass());
        }
    }

    @Test
    public void everyMenuCommandSendsItsMessage() {
        final List<Integer> sent = new ArrayList<Integer>();
        // Records only the what of each message sent to the bound binder; no service is involved.
        Host host = launch(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        }).getBinder());
        Menu menu = optionsMenu(host);
        // Before any status broadcast, only start is offered.
        assertTrue(menu.findItem(R.id.start).isVisible());
        assertFalse(menu.findItem(R.id.pause).isVisible());
        assertFalse(menu.findItem(R.id.clear_history).isVisible());
        assertFalse(menu.findItem(R.id.uninstall_host).isVisible());

        // Each row holds the status to broadcast, the item that status shows and the message the
        // item sends; status 3, for example, shows pause, which sends 3.
        int[][] steps = {{0, R.id.start, 1}, {3, R.id.pause, 3}, {3, R.id.restart, 7}, {4, R.id.disconnect, 90},
                {4, R.id.write_log, 8}};
        for (int[] step : steps) {
            broadcast("com.prileza.host.ACTION_HOST_STATUS", "newHostStatus", step[0]);
            assertTrue(menu.findItem(step[1]).isVisible());
            // Cleared before each tap so only that item's message is compared.
            sent.clear();
            menu(host, step[1]);
            assertEquals(Collections.singletonList(step[2]), sent);
        }
        // Clear history shows on tab 2, History, and on no other tab.
        host.getTabHost().setCurrentTab(2);
        idle();
        assertTrue(menu.findItem(R.id.clear_history).isVisible());
        sent.clear();
        menu(host, R.id.clear_history);
        assertEquals(Collections.singletonList(65), sent);

        int[] screens = {R.id.show_settings, R.id.show_messages, R.id.start_chat};
        Class<?>[] opened = {Settings.class, Messages.class, Chat.class};
        // getNextStartedActivity consumes the queue, so each screen is checked right after its own
        // item.
        for (int i = 0; i < screens.length; i++) {
            menu(host, screens[i]);
            assertEquals(opened[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        sent.clear();
        menu(host, R.id.exit);
        assertEquals(Collections.singletonList(3), sent);
        // Exit only sends its message; Host finishes once the status broadcast of 4100 arrives.
        assertFalse(host.isFinishing());
        broadcast("com.prileza.host.ACTION_HOST_STATUS", "newHostStatus", 4100);
        assertTrue(host.isFinishing());
    }

    @Test
    public void homeShowsWhatTheBroadcastsSay() throws Exception {
        // Written before launch, so the ExitIdleWait of 600 is read as "600 seconds".
        File config = new File(AppDirs.getSdcardConfigPath("host.xml"));
        config.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(config)) {
            out.write("<HostConfiguration><Settings ExitIdleWait=\"600\"/></HostConfiguration>");
        }
        Host host = launchWithService();
        MainView home = (MainView) host.getCurrentActivity();

        service.mainViewBroadcaster.setAppStatus(0, System.currentTimeMillis());
        idle();
        assertEquals("Stops when idle for 600 seconds", text(home, R.id.exitOnIdle));
        // Status 0 shows the status description; status 3 hides it.
        assertEquals(View.VISIBLE, home.findViewById(R.id.statusTextDescription).getVisibility());

        service.mainViewBroadcaster.setAppStatus(3, System.currentTimeMillis());
        service.mainViewBroadcaster.setHostAddress("127.0.0.20", "office-tablet");
        service.mainViewBroadcaster.addRunningProfile("TCP/IP", 2);
        service.mainViewBroadcaster.sendAllBroadcasts();
        idle();
        assertEquals("Status: Running", text(home, R.id.statusText));
        assertEquals(View.GONE, home.findViewById(R.id.statusTextDescription).getVisibility());
        assertEquals("IP addresses:\n127.0.0.20", text(home, R.id.netInfo));
        assertTrue(text(home, R.id.hostName).startsWith("\nHost name: office-tablet\n"));
        assertEquals("Communication profiles: TCP/IP (2)\n", text(home, R.id.profileInfo));
        View banner = home.findViewById(R.id.add_to_mycloud_block);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Dismissing asks for confirmation first; the banner goes only after the positive button.
        home.findViewById(R.id.dismiss_link).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.add_to_mycloud_dissmis_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        service.mainViewBroadcaster.addCloudProfile("cloud1", "mycloud.example", "Office");
        idle();
        assertTrue(text(home, R.id.cloudProfileInfo).contains("\"Office\""));
        // A full resend after the dismissal and the cloud profile must not bring the banner back.
        service.mainViewBroadcaster.sendAllBroadcasts();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void historyListsEngineEventsNewestFirstAndClears() {
        Host host = launchWithService();
        host.getTabHost().setCurrentTab(2);
        idle();
        History history = (History) host.getCurrentActivity();

        // The second event goes to the top: position 0 is the second event, position 1 the first,
        // with "guest-pc".
        service.onAddHistoryEvent(7, 1, "guest-pc");
        service.onAddHistoryEvent(7, 6, "");
        idle();
        ListView list = history.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View top = list.getAdapter().getView(0, null, list);
        assertEquals("Remote control started", ((TextView) top.findViewById(R.id.historyType)).getText().toString());
        View next = list.getAdapter().getView(1, null, list);
        assertEquals("guest-pc", ((TextView) next.findViewById(R.id.historyMessage)).getText().toString());

        menu(host, R.id.clear_history);
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void historyKeepsTheNewest300() {
        Host host = launchWithService();
        // 301 events against a cap of 300: message 1 is dropped, 301 is at the top and 2 at index
        // 299. They arrive before the History tab exists.
        for (int i = 1; i <= 301; i++) {
            service.onAddHistoryEvent(i, 5, "message " + i);
        }
        host.getTabHost().setCurrentTab(2);
        idle();
        ListView list = ((History) host.getCurrentActivity()).getListView();
        assertEquals(300, list.getAdapter().getCount());
        assertEquals("message 301", ((History.Event) list.getAdapter().getItem(0)).text);
        assertEquals("message 2", ((History.Event) list.getAdapter().getItem(299)).text);
    }

    @Test
    public void guestMessagesNotifyListAndClear() {
        Host host = launchWithService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onGuestMessage("Please call me back");
        idle();
        assertNotNull(shadowOf(notifications).getNotification(17));
        // A guest message posts notification 17 and is kept in messages.json in the cache.
        assertTrue(new File(AppDirs.getCachePath("messages.json")).exists());

        // a screen without its list yet (not bound: the service is not listed running) takes a message
        Robolectric.buildActivity(Messages.class).setup();
        app.sendBroadcast(new Intent("com.prileza.host.ACTION_MESSAGES_INCOMING").putExtra("incomingMessageText", "early"),
                "com.netop.host.DYNAMIC_BROADCASTS");
        idle();

        // Android lists the service as running once it has been created
        listServiceRunning();
        menu(host, R.id.show_messages);
        Messages messages = Robolectric.buildActivity(Messages.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ListView list = (ListView) messages.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Please call me back", ((TextView) row.findViewById(R.id.messageText)).getText().toString());
        // Opening the list removes notification 17.
        assertNull(shadowOf(notifications).getNotification(17));

        shadowOf(messages).clickMenuItem(R.id.messagesClearHistory);
        idle();
        assertEquals(0, list.getAdapter().getCount());
        // Clearing the list also deletes the cache file.
        assertFalse(new File(AppDirs.getCachePath("messages.json")).exists());
    }

    @Test
    public void unreadMessagesKeptInTheCacheCountAfterARestart() {
        Intent bind = new Intent(app, HostService.class);
        // Two separate service instances: the second counts the message the first left in the
        // cache, so the notification number is 2.
        Robolectric.buildService(HostService.class, bind).create().get().onGuestMessage("left while away");
        idle();
        Robolectric.buildService(HostService.class, bind).create().get().onGuestMessage("second");
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).getNotification(17).number);
    }

    @Test
    public void saveLogFromTheMenuAndTheLKey() {
        Host host = launchWithService();
        menu(host, R.id.write_log);
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.contains("host.txt"));
        // Reset so the next check sees only the toast from the L key.
        ShadowToast.reset();

        // Down then up, as a key press arrives; the same toast text shows it saved the same file.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_L));
        idle();
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
    }
}
