package com.prileza.host;

import static com.prileza.host.TestHost.await;
import static com.prileza.host.TestHost.bindService;
import static com.prileza.host.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.netop.host.v10.R;
import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.common.AppDirs;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The web configuration: Host opened with a configuration URL (served here from 127.0.0.1),
 * WebConfigService downloading it, and Host's progress, retry and result.
 */
@RunWith(RobolectricTestRunner.class)
public class WebConfigTest {
    private static final String PROFILE = "<AddProfile><webconnect profile_name=\"office\" wc_url=\"https://cloud.example.net\""
            + " wc_dom=\"example\" wc_usr=\"host1\" wc_pwd=\"pw\"/></AddProfile>";

    private Application app;
    private HttpServer server;
    /**
     * Written by the test thread and read on the HTTP server's thread, hence volatile.
     */
    private volatile String body;
    /**
     * While set, each request waits on it. The test can then look at Host before the body is sent.
     */
    private volatile CountDownLatch hold;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android's part: Host binds HostService and gets its own binder.
        bindService(Robolectric.buildService(HostService.class).create().get());
        // Port 0 takes a free port, read back in url().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            try {
                // Opened by countDown in the test or in tearDown. An interrupt just stops the
                // wait.
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            } catch (Exception e) {
                // the client went away (abort)
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Releases a held request first, so the server thread does not block stop().
        if (hold != null) {
            hold.countDown();
        }
        // A download a failed test left behind ends, so the next test starts its own.
        for (int i = 0; i < 3; i++) {
            // Three rounds of stop, wait and looper run. A download still winding down gets time
            // to end and post its last message.
            WebConfigService.stop();
            Thread.sleep(100);
            idle();
        }
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    private static String config(String fileName, String licenseKey) {
        return "<WebConfiguration><ConfigurationFile filename=\"" + fileName + "\" isDefault=\"0\">"
                + "<HostConfiguration><Settings PromptPassword=\"0\"/></HostConfiguration></ConfigurationFile>"
                + (licenseKey == null ? "" : "<LicenseKey key=\"" + licenseKey + "\"/>") + PROFILE + "</WebConfiguration>";
    }

    /** Opens Host with the URL, then starts the service it asked for, as Android would. */
    private ActivityController<Host> openHost(String url) {
        ActivityController<Host> host = Robolectric.buildActivity(Host.class, new Intent(app, Host.class).setData(Uri.parse(url))).setup();
        idle();
        // Robolectric only records startService. Host asking for the service is checked here, and
        // the service is then run.
        assertTrue("WebConfigService not started", startedWebConfigService());
        return host;
    }

    private Intent started;

    private boolean startedWebConfigService() {
        // Drains the started-service queue, passing over other services, until WebConfigService is
        // found.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (WebConfigService.class.getName().equals(started.getComponent().getClassName())) {
                // Created and started as Android would start it: flags 0, start id 1.
                Robolectric.buildService(WebConfigService.class, started).create().startCommand(0, 1);
                idle();
                return true;
            }
        }
        return false;
    }

    private static boolean toasted(int text) {
        // Only the latest toast counts; an earlier toast with the text does not.
        return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Waits for Host's retry dialog with this message. */
    private static AlertDialog retryDialog(int message) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(message);
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Also requires the dialog to be showing, so a retry dialog already closed is not
            // taken.
            return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadShowsProgressThenStoresLicenceKeyAndProfile() throws Exception {
        body = config("host.xml", "KEY-1234");
        hold = new CountDownLatch(1);
        openHost(url());
        Dialog progress = ShadowDialog.getLatestDialog();
        // The request is still held, so the progress dialog must be up.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Released only after the dialog is checked, so the download can finish.
        hold.countDown();
        await(() -> toasted(R.string.hostTabs_download_successfully));
        assertFalse(progress.isShowing());

        File lic = new File(AppDirs.getSdcardConfigPath("host.lic"));
        assertEquals("KEY-1234", new String(Files.readAllBytes(lic.toPath()), StandardCharsets.UTF_8));
        XmlConfigHost stored = new XmlConfigHost();
        assertFalse(stored.GetPromptPassword());
        int index = stored.getProfileIndexByName("office");
        assertTrue(index >= 0);
        assertEquals("example", stored.GetConnection(index).getDomainAttr());
        assertEquals("https://cloud.example.net", stored.GetConnection(index).getUrlAttr());
        stored.destroy();
    }

    @Test
    public void missingLicenceKeyShowsRetryAndRetryDownloadsAgain() throws Exception {
        body = config("host.xml", null);
        openHost(url());
        AlertDialog retry = retryDialog(R.string.webRetry_download);
        assertFalse(new File(AppDirs.getSdcardConfigPath("host.lic")).exists());

        // The body is swapped before Retry, so the second download gets a licence key.
        body = config("host.xml", "KEY-2");
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> toasted(R.string.hostTabs_download_successfully));
        assertTrue(new File(AppDirs.getSdcardConfigPath("host.lic")).exists());
    }

    @Test
    public void unreachableUrlShowsRetryAndCancelEnds() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket gives a local port where nothing listens, so the
        // download fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        ActivityController<Host> host = openHost("http://127.0.0.1:" + closedPort + "/config");
        AlertDialog retry = retryDialog(R.string.webRetry_download);
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(retry.isShowing());
        // The service has ended, and the URL was taken once: coming back downloads nothing again.
        host.pause().resume();
        idle();
        assertFalse(startedWebConfigService());
    }

    @Test
    public void cancellingTheProgressAbortsTheDownload() throws Exception {
        body = config("host.xml", "KEY-3");
        hold = new CountDownLatch(1);
        openHost(url());
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled while the server still holds the response. The aborted toast comes before any
        // body is sent.
        progress.cancel();
        await(() -> toasted(R.string.hostTabs_download_aborted));
        // The late write then fails in the server's catch; no licence file is written.
        hold.countDown();
        assertFalse(new File(AppDirs.getSdcardConfigPath("host.lic")).exists());
    }

    @Test
    public void fileNameOutsideTheConfigFolderIsRefused() throws Exception {
        body = config("../outside.xml", "KEY-4");
        final List<Integer> codes = new ArrayList<Integer>();
        // Records every message the downloader posts, in order.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
        // Run on the test thread, without the service. Every message reaches the handler after
        // idle().
        new WebConfigDownloader(url(), handler, true, new HostConfigStore()).run();
        idle();
        // "../outside.xml" must give exactly one message, code 4, and nothing else.
        assertEquals("save failed only", java.util.Collections.singletonList(4), codes);
        File configDir = new File(AppDirs.getSdcardConfigPath(null));
        // Looks for the file one level above the config folder, where the "../" name would land.
        assertFalse(new File(configDir.getParentFile(), "outside.xml").exists());
    }
}
