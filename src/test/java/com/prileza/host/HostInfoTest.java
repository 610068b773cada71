package com.prileza.host;

import static com.prileza.host.TestHost.await;
import static com.prileza.host.TestHost.editConfig;
import static com.prileza.host.TestHost.engineLog;
import static com.prileza.host.TestHost.sendMessage;
import static com.prileza.host.TestHost.startListening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Parcel;

import com.prileza.host.inventory.Inventory;
import com.netop.host.v10.R;
import com.prileza.app.CurrentApplication;
import com.prileza.utils.Utils;
import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.XmlTagInstance;
import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the engine asks of the Java side: journal settings at its start, the inventory XML, the
 * host-info JSON; the host-management binder other apps ask for name and running state; and the
 * configuration assets the service installs when the APK changed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostInfoTest {
    private Application app;
    private HostService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** A host with a myCloud profile and its access password set, started from the menu. */
    private void startHost() throws Exception {
        // The password prompt is off, so the start does not stop at the AccessPassword screen.
        editConfig(config -> {
            XmlTagInstance tag = config.AddConnection(XmlConfigHost.PROFILE_WEBCONNECT);
            tag.setNameAttr("office");
            tag.setEnabledAttr(true);
            config.SetPromptPassword(false);
        });
        service = Robolectric.buildService(HostService.class).create().get();
        startListening(service);
    }

    @Test
    public void engineStartAsksForJournalSettings() throws Exception {
        // The flag file and the log verbosity are set before startHost, because the engine asks
        // for its journal settings at start.
        File flag = new File(AppDirs.getSdcardConfigPath("exp.journal-crash"));
        flag.getParentFile().mkdirs();
        assertTrue(flag.createNewFile());
        WLog.setVerbosityMode(1);
        startHost();
        boolean journalOn = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CurrentApplication.logTag)) {
            // A single matching message is enough.
            journalOn |= item.msg.startsWith("host: journal on");
        }
        assertTrue(journalOn);
    }

    @Test
    public void configurationAssetsInstallOncePerApkChange() throws Exception {
        // The APK's assets: a configuration and an optional file (the app ships none itself).
        File apk = new File(app.getCacheDir(), "assets.zip");
        // try-with-resources closes the zip, which writes its central directory before the asset
        // manager opens it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/host.xml"));
            zip.write("<HostConfiguration><Settings PromptPassword=\"0\"/></HostConfiguration>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("assets/opt.branding"));
            zip.write('x');
        }
        // Reflection adds the zip as an extra asset path, so the service finds its assets in the
        // app's assets.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
        File config = new File(AppDirs.getSdcardConfigPath("host.xml"));
        File optional = new File(AppDirs.getSdcardConfigPath("opt.branding"));

        Robolectric.buildService(HostService.class).create();
        assertEquals(app.getString(R.string.hostservice_asset_config_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFile() && optional.isFile());
        XmlConfigHost installed = new XmlConfigHost();
        // PromptPassword="0" reading back false shows the installed file is the asset's content,
        // not a default.
        assertFalse(installed.GetPromptPassword());
        installed.destroy();

        // With the file deleted, its absence after a second create proves the same APK does not
        // install again.
        assertTrue(config.delete());
        Robolectric.buildService(HostService.class).create();
        assertFalse("same APK: not installed again", config.exists());
    }

    @Test
    public void crashGoesThroughTheWrapperToTheDefaultHandler() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof UncaughtExceptionHandlerWrapper);
        final List<Throwable> handed = new ArrayList<Throwable>();
        RuntimeException crash = new RuntimeException("boom");
        // A new wrapper around a recording handler: the crash must reach the handler as the same
        // object, and the engine log must note the pending exit.
        new UncaughtExceptionHandlerWrapper((t, e) -> handed.add(e)).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handed.get(0));
        assertTrue(engineLog().contains("pending exit"));
    }

    @Test
    public void inventoryXmlIsWrittenWithItsSections() throws Exception {
        File file = new File(app.getCacheDir(), "inventory.xml");
        // With no engine instance, the write returns 3.
        AppHost.instance = null;
        assertEquals("no engine", 3, Inventory.writeInventory(file.getPath()));
        startHost();
        assertEquals("no battery broadcast", 0, Inventory.writeInventory(file.getPath()));
        // Android's part: the sticky battery broadcast every device has.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(0, Inventory.writeInventory(file.getPath()));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        assertEquals("System_Information", root.getTagName());
        List<String> sections = new ArrayList<String>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                sections.add(((Element) n).getTagName());
            }
        }
        assertTrue(sections.toString(), sections.containsAll(java.util.Arrays.asList("Generation", "Summary", "Hardware", "Components", "Software")));
        assertTrue(root.getElementsByTagName("Installed_Application").getLength() > 0);
        assertEquals("80.0", ((Element) root.getElementsByTagName("Summary").item(0)).getAttribute("Summary_Battery_Level"));
        assertEquals(1, root.getElementsByTagName("Battery").getLength());
        // df's disks in KB: the root file system among them
        long rootKb = new File("/").getTotalSpace() / 1024;
        boolean rootListed = false;
        for (int i = 0; i < root.getElementsByTagName("HardDisk").getLength(); i++) {
            rootListed |= ((Element) root.getElementsByTagName("HardDisk").item(i)).getAttribute("Size").equals(String.valueOf(rootKb));
        }
        assertTrue(rootListed);
    }

    @Test
    public void hostInfoJsonTellsPhoneAndTablet() throws Exception {
        JSONObject phone = new JSONObject(Utils.getHostInfoJSON());
        assertEquals("Android", phone.getString("os-fam"));
        assertEquals(android.os.Build.VERSION.RELEASE, phone.getString("os-ver"));
        assertTrue(phone.getString("os-name"), phone.getString("os-name").startsWith("Android "));
        assertEquals("phone", phone.getString("dev-type"));
        RuntimeEnvironment.setQualifiers("xlarge");
        assertEquals("tablet", new JSONObject(Utils.getHostInfoJSON()).getString("dev-type"));
    }

    @Test
    public void runningAppsAndProcessKillForTheEngine() throws Exception {
        JSONObject apps = new JSONObject(HostService.getRunningAppsJson());
        assertEquals(apps.getInt("length"), apps.getJSONArray("applist").length());
        assertEquals(app.getPackageName(), apps.getJSONArray("applist").getJSONObject(0).getString("processName"));
        // pid -1 is never a process, so this returns 5.
        assertEquals("pid not found", 5, HostService.killBackgroundProcess(-1));
    }

    private static Parcel call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must be the interface descriptor for the binder to answer.
        data.writeInterfaceToken("com.prileza.host.IHostManagement");
        binder.transact(code, data, reply, 0);
        // The reply is rewound before reading, and readException rethrows any exception the binder
        // wrote.
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    @Test
    public void managementBinderAnswersNameAndRunning() throws Exception {
        // other apps may bind it
        assertTrue(app.getPackageManager().getServiceInfo(new ComponentName(app, HostManagementService.class), 0).exported);
        // The binder is taken before the host starts, so both answers come from the live host
        // state.
        IBinder binder = Robolectric.buildService(HostManagementService.class).create().get()
                .onBind(new Intent(app, HostManagementService.class));
        startHost();
        assertEquals(AppHost.getInstance().getHostId(), call(binder, 1).readString());
        assertEquals(1, call(binder, 2).readInt());
        // Message 3 is the stop that HostServiceTest drives too; running then reads 0.
        sendMessage(service, 3);
        await(() -> service.status == 0);
        assertEquals(0, call(binder, 2).readInt());
    }
}
