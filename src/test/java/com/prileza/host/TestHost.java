package com.prileza.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.XmlTagInstance;
import com.prileza.utils.common.AppDirs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

/**
 * What the tests share: Android's part around HostService (created, bound, listed as running),
 * the main looper, the configuration as the settings screens save it, and the engine stand-in's log.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void idle() {
        // Runs only tasks that are due now. Delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the engine thread's reports make the condition true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 s). Each pass runs the main looper, so
        // reports posted by the engine thread get handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more, so a condition reached on the last pass still passes.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The configuration changed and saved as the settings screens save it. */
    public static void editConfig(Consumer<XmlConfigHost> change) {
        // A fresh instance of the stored configuration. Saving and then destroying it leaves the
        // change only on disk for the code under test.
        XmlConfigHost config = new XmlConfigHost();
        change.accept(config);
        config.SaveConfig();
        config.destroy();
    }

    /** The myCloud profile "office", enabled; its server is unreachable. */
    public static XmlTagInstance addMyCloudProfile(XmlConfigHost config) {
        // Callers must save the config afterwards; editConfig does so.
        XmlTagInstance tag = config.AddConnection(XmlConfigHost.PROFILE_WEBCONNECT);
        tag.setNameAttr("office");
        tag.setUrlAttr("https://cloud.example.net");
        tag.setDomainAttr("example");
        tag.setAccountAttr("host1");
        tag.setPasswordAttr("secret");
        tag.setEnabledAttr(true);
        return tag;
    }

    /** The myCloud profile, the licence-free way to a listening host, and the access password set up at the first start. */
    public static void myCloudConfig() {
        editConfig(config -> {
            addMyCloudProfile(config);
            // No password prompt at the first start, so the start runs without any dialog.
            config.SetPromptPassword(false);
        });
    }

    /** The engine's configuration file changed where the app's configuration class has no setter. */
    public static void editConfigFile(Consumer<Document> change) throws Exception {
        File file = new File(AppDirs.getSdcardConfigPath("host.xml"));
        // Parses and writes back the same file in place. The change lands in the file the engine
        // reads, not in any XmlConfigHost instance.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        change.accept(doc);
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
    }

    /** Installed from Google Play: the market licence check and the shop apply. */
    public static void installedFromPlay() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // onCreate runs again so the application reads the installer just set.
        app.onCreate();
    }

    /** Binding to HostService with an intent for it gives the service's own binder, as Android would. */
    public static IBinder bindService(HostService service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, HostService.class);
        // The intent registered below must equal the one the app binds with; bindAny covers any
        // intent.
        IBinder binder = service.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, HostService.class), binder);
        return binder;
    }

    /** Whoever binds HostService, with any intent, gets this binder. */
    public static void bindAny(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HostService.class), binder);
    }

    /** Android lists HostService among the running services. */
    public static void listServiceRunning() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, HostService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    /** HostService runs: created, bound with its own binder and listed as running. */
    public static HostService runService() {
        HostService service = Robolectric.buildService(HostService.class).create().get();
        bindService(service);
        listServiceRunning();
        return service;
    }

    /** A message to HostService through its binder, as the screens send one. */
    public static void sendMessage(HostService service, int what) throws RemoteException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostService.class);
        // A new Messenger over onBind each time. The message has no replyTo, so nothing answers
        // it.
        new Messenger(service.onBind(intent)).send(Message.obtain(null, what));
    }

    /** Started from the menu (message 1) until the host listens (status 3). */
    public static void startListening(HostService service) throws Exception {
        sendMessage(service, 1);
        await(() -> service.status == 3);
    }

    public static Notification notification(int id) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The engine's own log, as saving the log writes it. */
    public static String engineLog() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "engine.txt");
        // The engine writes its log into the cache directory; it is read back as UTF-8.
        AppHost.saveDtlLog(file.getPath());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
