package com.prileza.host;

import static com.prileza.host.TestHost.await;
import static com.prileza.host.TestHost.bindAny;
import static com.prileza.host.TestHost.editConfigFile;
import static com.prileza.host.TestHost.idle;
import static com.prileza.host.TestHost.listServiceRunning;
import static com.prileza.host.TestHost.myCloudConfig;
import static com.prileza.host.TestHost.startListening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.netop.host.v10.R;

import java.util.ArrayList;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Element;

/**
 * The Help requests tab and the help-invite screens, joined to a listening HostService and the
 * engine stand-in (help requests are entries of its configuration; its servers are unreachable).
 */
@RunWith(RobolectricTestRunner.class)
public class HelpRequestTest {
    private Application app;
    private HostService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage is reported mounted before any configuration is written, because the
        // configuration lives under the sdcard config path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A myCloud profile is the licence-free way to a listening host.
        myCloudConfig();
        // The requests are written before the service is built, so they are in the configuration
        // the engine starts with; names go in list order as rows 1 and 2.
        addHelpRequests("Helpdesk", "Field support");

        service = Robolectric.buildService(HostService.class).create().get();
        listServiceRunning();
        startListening(service);
        // The engine's own web-connect report comes right after status 3.
        Thread.sleep(100);
        idle();
        // From now on the screens' bindings reach the service.
        bindAny(service.onBind(new Intent(app, HostService.class)));
    }

    /** Help requests are HelpRequest entries of the engine's configuration file. */
    private static void addHelpRequests(String... names) throws Exception {
        // Each name becomes one HelpRequest element with the service name "<name> service". For
        // example, "Field support" gives "Field support service", which the settings test reads
        // back.
        editConfigFile(doc -> {
            for (String n : names) {
                Element e = doc.createElement("HelpRequest");
                e.setAttribute("name", n);
                e.setAttribute("helpServiceName", n + " service");
                e.setAttribute("providerAddress", "help.example.net");
                e.setAttribute("type", "1");
                doc.getDocumentElement().appendChild(e);
            }
        });
    }

    private HelpRequest openTab() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getTabHost().setCurrentTabByTag("HelpRequest");
        idle();
        return (HelpRequest) host.getLocalActivityManager().getActivity("HelpRequest");
    }

    private static HelpRequest.HrqStatusItem row(HelpRequest tab, int position) {
        return (HelpRequest.HrqStatusItem) tab.listView.getItemAtPosition(position);
    }

    /**
     * The row view comes fresh from the adapter, so its config button can be clicked without the
     * list being laid out or scrolled.
     */
    private static void clickConfig(HelpRequest tab, int position) {
        ListView list = tab.listView;
        list.getAdapter().getView(position, null, list).findViewById(R.id.config_button).performClick();
        idle();
    }

    /**
     * This drops every started intent ahead of the first one for the given class. Those intents
     * are consumed and later calls won't see them.
     */
    private <T extends android.app.Activity> T openStarted(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !type.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(app).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                list.add(i);
        return list;
    }

    @Test
    public void tabListsTheInviteRowAndTheConfiguredRequests() {
        // The tab is not idled here, so it is bound but its list has not arrived when the status
        // broadcast comes.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getTabHost().setCurrentTabByTag("HelpRequest");
        HelpRequest tab = (HelpRequest) host.getLocalActivityManager().getActivity("HelpRequest");
        // bound, the list not come yet: a status change is passed over
        Bundle status = new Bundle();
        status.putInt("newStatus", 1);
        tab.onBroadcast("com.prileza.host.ACTION_HELPREQUEST_STATUS", status);
        idle();

        // Three rows: the invite row at 0, then the two configured requests.
        assertEquals(3, tab.listView.getCount());
        assertTrue(row(tab, 0).isInvite());
        assertEquals(app.getString(R.string.helprequest_invite_status_idle), row(tab, 0).getStatusText(app));
        assertEquals("Helpdesk", row(tab, 1).getName());
        assertEquals("Field support", row(tab, 2).getName());
        assertEquals(app.getString(R.string.helprequest_status_idle), row(tab, 2).getStatusText(app));
    }

    @Test
    public void requestHelpOpensTheRequestWhichFallsBackToIdle() {
        HelpRequest tab = openTab();

        shadowOf(tab.listView).performItemClick(2);
        idle();

        // The engine numbers requests without the invite row: its request 1 is list row 2.
        List<Intent> statuses = broadcasts("com.prileza.host.ACTION_HELPREQUEST_STATUS");
        // Two broadcasts: status 1 when the request opens, then 0 when the unreachable server
        // makes it fall back.
        assertEquals(2, statuses.size());
        assertEquals(2, statuses.get(0).getIntExtra("index", -1));
        assertEquals(1, statuses.get(0).getIntExtra("newStatus", -1));
        assertEquals(0, statuses.get(1).getIntExtra("newStatus", -1));
        assertTrue(row(tab, 1).isActive());
    }

    @Test
    public void editedRequestSettingsAreKeptInTheConfiguration() {
        HelpRequest tab = openTab();
        // List row 2 is the engine's request 1, which is why the getters below use index 1.
        clickConfig(tab, 2);
        HRQSettings settings = openStarted(HRQSettings.class);
        assertEquals("Field support service", settings.serviceNameField.getText().toString());

        settings.serviceNameField.setText("Night desk");
        settings.descriptionField.setText("Printer jams");
        // The spinner position is stored as the type itself, so position 2 reads back as type 2.
        settings.helpRequestTypeSpinner.setSelection(2);
        settings.findViewById(R.id.btnSave).performClick();
        idle();

        assertTrue(settings.isFinishing());
        assertEquals("Night desk", service.appHost.hrqGetHelpServiceName(1));
        assertEquals("Printer jams", service.appHost.hrqGetDescription(1));
        assertEquals(2, service.appHost.hrqGetType(1));
        // Request 0 must keep the value it was created with.
        assertEquals("Helpdesk service", service.appHost.hrqGetHelpServiceName(0));
    }

    @Test
    public void inviteSettingsAreSavedAndShownAgain() {
        HelpRequest tab = openTab();
        clickConfig(tab, 0);
        HelpInviteSettings settings = openStarted(HelpInviteSettings.class);
        ((EditText) settings.findViewById(R.id.helpInviteMaxLogins)).setText("3");
        ((CheckBox) settings.findViewById(R.id.helpInviteStopHost)).setChecked(true);
        settings.findViewById(R.id.btnSave).performClick();
        idle();

        // Reopening from the tab must show the saved values. The disconnect-guests box was never
        // touched, so it stays unchecked.
        clickConfig(tab, 0);
        settings = openStarted(HelpInviteSettings.class);
        assertEquals("3", ((EditText) settings.findViewById(R.id.helpInviteMaxLogins)).getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.helpInviteStopHost)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.helpInviteDisconnectGuests)).isChecked());
    }

    /** The invite screen as the invite row opens it, with a myCloud domain online. */
    private HelpInviteStart openInvite() {
        // The engine reports the web-connect domain online, as it does when its server answers.
        service.onWebConnectPollStatusChange("office", 3, 0);
        idle();
        HelpRequest tab = openTab();
        shadowOf(tab.listView).performItemClick(0);
        idle();
        return openStarted(HelpInviteStart.class);
    }

    private static String dialogMessage() {
        // The latest dialog is taken as an AlertDialog; every error path tested here shows its
        // text that way.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void createInviteReportsTheUnreachableServer() {
        HelpInviteStart invite = openInvite();
        View create = invite.findViewById(R.id.btnCreateInvitation);
        assertTrue(create.isShown() && create.isEnabled());

        create.performClick();
        idle();

        // The connection text is formatted with the engine's code, here 14002.
        assertEquals(app.getString(R.string.helpinvitestart_create_error_connection_fmt, 14002), dialogMessage());
        assertTrue(create.isShown());
        assertFalse(invite.findViewById(R.id.editInviteLink).isShown());
    }

    /** A link as the engine reports one: 30 minutes, 2 logins. */
    private HelpInviteStart openInviteWithLink() {
        HelpInviteStart invite = openInvite();
        // Error code 0 with a link is the success report that shows the link field.
        service.onHelpInviteCreateResult("https://invite.example.net/abc", 0, 30, 2);
        idle();
        assertTrue(invite.findViewById(R.id.editInviteLink).isShown());
        return invite;
    }

    @Test
    public void inviteLinkIsSharedAsText() {
        HelpInviteStart invite = openInviteWithLink();

        invite.findViewById(R.id.btnShareInvitation).performClick();

        // Sharing goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://invite.example.net/abc", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteLinkIsCopied() {
        HelpInviteStart invite = openInviteWithLink();

        invite.findViewById(R.id.btnClipboardInvitation).performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://invite.example.net/abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cancelledInviteReturnsToCreate() {
        HelpInviteStart invite = openInviteWithLink();

        invite.findViewById(R.id.btnCancelInvitation).performClick();
        idle();

        assertFalse(invite.findViewById(R.id.editInviteLink).isShown());
        assertTrue(invite.findViewById(R.id.btnCreateInvitation).isShown());
    }

    @Test
    public void inviteErrorsMapToTheirTexts() {
        HelpInviteStart invite = openInvite();
        // Each code is paired with its text by position: 14005 gives the connection text, 403 the
        // credentials text, and 14003 the general text.
        int[] codes = { 14005, 403, 14003 };
        int[] texts = { R.string.helpinvitestart_create_error_connection_fmt,
                R.string.helpinvitestart_create_error_credentials, R.string.helpinvitestart_create_error_general_fmt };
        for (int i = 0; i < codes.length; i++) {
            // A failed result carries an empty link, with -1 for both minutes and logins.
            service.onHelpInviteCreateResult("", codes[i], -1, -1);
            idle();
            assertEquals(app.getString(texts[i], codes[i]), dialogMessage());
        }
    }
}
