package com.prileza.host.widgets;

import static com.prileza.host.TestHost.await;
import static com.prileza.host.TestHost.bindAny;
import static com.prileza.host.TestHost.bindService;
import static com.prileza.host.TestHost.editConfigFile;
import static com.prileza.host.TestHost.idle;
import static com.prileza.host.TestHost.myCloudConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netop.host.v10.R;
import com.prileza.host.Host;
import com.prileza.host.HostService;
import com.prileza.host.MainView;
import com.prileza.host.WebConnectSetup;
import com.prileza.host.config.ProfileSettings;
import com.prileza.utils.XmlConfigHost;




import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Element;

/**
 * The add-to-myCloud banner of the Home tab and the communication-profile rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCloudWidgetsTest {
    private Application app;
    private HostService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A myCloud profile; the access password was set up at the first start.
        myCloudConfig();
    }

    /** The Home tab of a host listening with its myCloud profile, whose server is unreachable. */
    private MainView openHome() throws Exception {
        service = Robolectric.buildService(HostService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, HostService.class));
        // Sends message 1 to the service, then waits for its foreground notification with id 11
        // before going on.
        new Messenger(binder).send(Message.obtain(null, 1));
        await(() -> shadowOf(service).getLastForegroundNotificationId() == 11);
        Thread.sleep(100);
        // The Host activity binds to this same binder.
        bindAny(binder);
        // The engine reports the web-connect profile in state 2, which the Home tab counts as set
        // up but not online.
        service.onWebConnectPollStatusChange("office", 2, 0);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        // The Home tab is the embedded activity with id "Home".
        return (MainView) host.getLocalActivityManager().getActivity("Home");
    }

    @Test
    public void bannerOffersMyCloudAndAddOpensSetup() throws Exception {
        MainView home = openHome();
        View banner = home.findViewById(R.id.add_to_mycloud_block);
        assertEquals(View.VISIBLE, banner.getVisibility());
        Button add = (Button) home.findViewById(R.id.add_to_mycloud_button);
        assertEquals(app.getString(R.string.configure_mycloud), add.getText().toString());

        add.performClick();

        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(WebConnectSetup.class.getName(), setup.getComponent().getClassName());
        // Only the presence of the extra is checked, not its value.
        assertTrue(setup.hasExtra("isDeleteTrialOnSuccess"));
        // Tapping add hides the banner.
        assertEquals(View.GONE, banner.getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void profileRowsShowNameTypeAndState() throws Exception {
        // A TCP profile as the configuration file holds one: tag 17, name (attribute 22), off (23).
        editConfigFile(doc -> {
            Element lanTag = doc.createElement("Tag");
            lanTag.setAttribute("id", "17");
            lanTag.setAttribute("a22", "lan");
            lanTag.setAttribute("a23", "0");
            // Appended after the myCloud profile, so this profile becomes entry 1 in the list and
            // connection 1 in the configuration.
            doc.getElementsByTagName("Connections").item(0).appendChild(lanTag);
        });

        // A bound running service is in place before the profile screen opens.
        bindService(Robolectric.buildService(HostService.class).create().get());
        ProfileSettings screen = Robolectric.buildActivity(ProfileSettings.class).setup().get();
        ListView list = screen.getListView();
        View cloud = ((ProfilePreferenceWidget) screen.getPreferenceScreen().getPreference(0)).getView(null, list);
        View lan = ((ProfilePreferenceWidget) screen.getPreferenceScreen().getPreference(1)).getView(null, list);

        assertEquals("office", text(cloud, R.id.name_profile));
        // The second line reads "type, enabled" or "type, disabled". A TCP profile shows its type
        // as "TCP/IP (TCP)".
        assertEquals("myCloud, enabled", text(cloud, R.id.type_and_status_profile));
        assertEquals("lan", text(lan, R.id.name_profile));
        assertEquals("TCP/IP (TCP), disabled", text(lan, R.id.type_and_status_profile));

        // The toggle writes to the configuration right away. A separate XmlConfigHost reads it
        // back and is destroyed after use.
        lan.findViewById(R.id.toggle_enabled).performClick();
        idle();
        XmlConfigHost config = new XmlConfigHost();
        assertTrue(config.GetConnection(1).getEnabledAttr());
        config.destroy();

        // Tapping the row body opens the profile's settings. The domain is shown read-only as a
        // summary.
        cloud.findViewById(R.id.body).performClick();
        idle();
        assertEquals("office", ((EditTextPreference) screen.findPreference("cloud_profile_name")).getText());
        assertEquals("example", screen.findPreference("domain_name_ro").getSummary());

        // a row inflated from preference xml starts off
        View fromXml = new ProfilePreferenceWidget(screen, null).getView(null, list);
        assertFalse(((ToggleButton) fromXml.findViewById(R.id.toggle_enabled)).isChecked());
    }
}
