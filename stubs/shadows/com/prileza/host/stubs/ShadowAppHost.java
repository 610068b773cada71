// Stand-in for the native library "host" (libhost.so): the remote-control engine behind AppHost.
// It loads host.xml, opens and closes its thread with the statuses the engine reports, gives a host
// id made for this install, keeps the access-password and help settings, makes the media-projection
// capture on a granted consent; no guest ever connects by itself, no licence is valid, and the
// servers it would talk to are unreachable.
package com.prileza.host.stubs;

import android.app.Activity;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.prileza.host.AppHost;
import com.prileza.host.HostService;
import com.prileza.host.JournalConfiguration;
import com.prileza.host.MediaProjectionCapture;
import com.prileza.host.NativeScreenshot;
import com.prileza.host.passivity.MyCloudTicket;
import com.prileza.utils.common.WLog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

@Implements(value = AppHost.class, isInAndroidSdk = false)
public class ShadowAppHost
{
    /** The engine's error for a server it cannot find. */
    static final int SERVER_NOT_FOUND = ShadowHostConfig.SERVER_NOT_FOUND;

    private static final int[] CLOSING = { 4097, 4098, 4099, 4100, 4101 };

    /** The engine's own log, written out by saveDtlLog. */
    private static final List<String> log = new ArrayList<String>();

    @RealObject
    private AppHost real;

    private HostService service;
    private Document config;
    private Thread thread;
    /** 0 idle, 1 open, 2 closing. */
    private int state;
    /** The capture back end of a granted media projection; null until one is granted. */
    private MediaProjectionCapture capture;

    private static void log(String line)
    {
        synchronized (log)
        {
            log.add(System.currentTimeMillis() + " " + line);
        }
        WLog.v("host: " + line);
    }

    @Implementation
    protected boolean initialize(HostService service, String storeName, boolean usePush)
    {
        this.service = service;
        real.hostService = service;
        AppHost.instance = real;
        // The engine's start asks for the journal settings.
        JournalConfiguration.configureJournal();
        log("initialized for " + storeName + (usePush ? ", push" : ""));
        return true;
    }

    /** False when host.xml exists but can't be read as a configuration. */
    @Implementation
    protected boolean loadConfiguration()
    {
        config = HostXml.load();
        log(config == null ? "configuration not loaded" : "configuration loaded");
        return config != null;
    }

    private void report(int status)
    {
        log("status " + status);
        service.onHostStatus(status);
    }

    /**
     * On the engine thread: status 1, the enabled connections of the configuration (TCP/UDP ones
     * listen, web-connect ones find their server unreachable), then status 3.
     */
    @Implementation
    protected synchronized boolean openThread()
    {
        if (service == null || state != 0)
            return false;
        if (config == null)
            config = HostXml.loadOrEmpty();
        state = 1;
        final Document cfg = config;
        thread = new Thread("host engine")
        {
            @Override
            public void run()
            {
                report(1);
                List<Element> cloud = new ArrayList<Element>();
                for (Element tag : HostXml.tags(HostXml.connections(cfg), -1))
                {
                    if (HostXml.numAttr(tag, 23, 0) != 1)
                        continue;
                    String name = HostXml.attr(tag, 22);
                    int id = HostXml.tagId(tag);
                    if (id == 17 || id == 18)
                    {
                        log("profile " + name + " open");
                        service.onProfileOpened(name, 0);
                    }
                    else if (id == 83)
                    {
                        String domain = HostXml.attr(tag, 201);
                        service.onWebConnectOpened(name, name, domain == null || domain.length() == 0 ? name : domain);
                        cloud.add(tag);
                    }
                }
                report(3);
                for (Element tag : cloud)
                {
                    log("web-connect " + HostXml.attr(tag, 199) + " not reachable");
                    service.onWebConnectPollStatusChange(HostXml.attr(tag, 22), 0, SERVER_NOT_FOUND);
                }
            }
        };
        thread.start();
        return true;
    }

    private Thread closing()
    {
        state = 2;
        final Thread opening = thread;
        return new Thread("host engine close")
        {
            @Override
            public void run()
            {
                ShadowAppHost.await(opening, 10);
                for (int status : CLOSING)
                    report(status);
            }
        };
    }

    static boolean await(Thread t, int seconds)
    {
        if (t == null)
            return true;
        try
        {
            t.join(seconds * 1000L);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return !t.isAlive();
    }

    /** Reports the closing statuses 4097..4101 on the engine thread. */
    @Implementation
    protected synchronized void closeThread()
    {
        if (state == 1)
        {
            thread = closing();
            thread.start();
        }
    }

    /**
     * Closes an open engine (the closing statuses), waits for its thread, and reports the idle
     * status 0. False when the thread did not end within waitSeconds.
     */
    @Implementation
    protected boolean destroy(int waitSeconds)
    {
        Thread t;
        synchronized (this)
        {
            if (state == 1)
            {
                thread = closing();
                thread.start();
            }
            t = thread;
        }
        // Called on the service handler's thread, the one the capture runs on.
        if (capture != null)
            capture.destroy();
        boolean ended = await(t, waitSeconds);
        synchronized (this)
        {
            if (state != 0 && ended)
                report(0);
            state = 0;
            thread = null;
        }
        if (AppHost.instance == real)
            AppHost.instance = null;
        log("destroyed");
        return ended;
    }

    /** A random id made on first use and kept for this install. */
    @Implementation
    protected String getHostId()
    {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("host_engine", Context.MODE_PRIVATE);
        synchronized (ShadowAppHost.class)
        {
            String id = prefs.getString("hostId", null);
            if (id == null)
            {
                byte[] bytes = new byte[6];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes)
                    sb.append(String.format("%02X", b & 0xff));
                id = sb.toString();
                prefs.edit().putString("hostId", id).commit();
            }
            return id;
        }
    }

    @Implementation
    protected static void onServiceDestroy()
    {
        log("service destroyed");
    }

    @Implementation
    protected static void pendingExit()
    {
        log("pending exit");
    }

    @Implementation
    protected static void saveDtlLog(String path)
    {
        try
        {
            Writer out = new FileWriter(path);
            try
            {
                synchronized (log)
                {
                    for (String line : log)
                        out.write(line + "\n");
                }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            WLog.w("host: cannot save log to " + path, e);
        }
    }

    // Licence: no licence file is valid, no key is accepted

    @Implementation
    protected boolean checkLicense()
    {
        return false;
    }

    @Implementation
    protected void setTrial(int mode)
    {
        log("trial mode " + mode);
    }

    @Implementation
    protected void setMarket(int mode)
    {
        log("market mode " + mode);
    }

    @Implementation
    protected boolean provideLicense(String licenseKey)
    {
        log("licence key refused");
        return false;
    }

    /** Asks the Knox licence server; its answer comes as the licence-status broadcast. */
    @Implementation
    protected static boolean checkConnectionMode(EnterpriseLicenseManager licenseManager, String licenseKey, String flags)
    {
        licenseManager.activateLicense(licenseKey);
        return true;
    }

    // Access password

    private Document settings()
    {
        return config != null ? config : HostXml.loadOrEmpty();
    }

    @Implementation
    protected boolean needPromptPassword()
    {
        return HostXml.getBool(settings(), "PromptPassword", true);
    }

    @Implementation
    protected void storePasswordPromptResult(String password, boolean promptNextTime, boolean confirmAccess)
    {
        Document doc = settings();
        if (password != null && password.length() > 0)
            HostXml.set(doc, "DefaultPassword", password);
        HostXml.setBool(doc, "PromptPassword", promptNextTime);
        HostXml.setInt(doc, "DefaultConfirmAccess", confirmAccess ? 1 : 0);
        HostXml.save(doc);
    }

    // Guests: none is ever connected here

    @Implementation
    protected void sendConfirmAccessReply(long sessionId, int reply)
    {
        log("no session " + sessionId + " for confirm-access reply " + reply);
    }

    @Implementation
    protected void sendChatMessage(String message)
    {
        log("no guest for chat message");
    }

    @Implementation
    protected void endChat()
    {
        log("no chat to end");
    }

    @Implementation
    protected void disconnectGuests()
    {
        log("no guest to disconnect");
    }

    @Implementation
    protected void setClipboardText(String text)
    {
        log("no guest for clipboard text");
    }

    // myCloud

    @Implementation
    protected void startCsConnection(MyCloudTicket ticket)
    {
        log("communication server " + ticket.address + " not reachable");
    }

    @Implementation
    protected static void passiveProfileSubscription()
    {
        log("myCloud subscription: server not reachable");
    }

    // Help requests (HelpRequest elements of host.xml) and help invites

    private List<Element> helpRequests()
    {
        return HostXml.children(settings().getDocumentElement(), "HelpRequest");
    }

    private String hrq(int index, String name)
    {
        List<Element> list = helpRequests();
        return index >= 0 && index < list.size() ? list.get(index).getAttribute(name) : "";
    }

    private int hrqInt(int index, String name)
    {
        try
        {
            return Integer.parseInt(hrq(index, name));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    @Implementation
    protected String[] getHelpRequestList()
    {
        List<Element> list = helpRequests();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = list.get(i).getAttribute("name");
        return names;
    }

    @Implementation
    protected String hrqGetName(int index)
    {
        return hrq(index, "name");
    }

    @Implementation
    protected String hrqGetHelpServiceName(int index)
    {
        return hrq(index, "helpServiceName");
    }

    @Implementation
    protected String hrqGetProviderAddress(int index)
    {
        return hrq(index, "providerAddress");
    }

    @Implementation
    protected int hrqGetProviderPort(int index)
    {
        return hrqInt(index, "providerPort");
    }

    @Implementation
    protected int hrqGetType(int index)
    {
        return hrqInt(index, "type");
    }

    @Implementation
    protected String hrqGetDescription(int index)
    {
        return hrq(index, "description");
    }

    @Implementation
    protected void setHelpRequestSettings(int index, String helpServiceName, String providerAddress, int type, String description)
    {
        Document doc = settings();
        List<Element> list = helpRequests();
        if (index < 0 || index >= list.size())
            return;
        Element e = list.get(index);
        e.setAttribute("helpServiceName", helpServiceName);
        e.setAttribute("providerAddress", providerAddress);
        e.setAttribute("type", Integer.toString(type));
        e.setAttribute("description", description);
        HostXml.save(doc);
    }

    /**
     * The provider is not reachable: the request opens (status 1), does not leave the host and is
     * back to idle (0).
     */
    @Implementation
    protected void requestHelp(int index)
    {
        service.onHelpRequestStatus(index, 1);
        log("help provider " + hrq(index, "providerAddress") + " not reachable");
        service.onHelpRequestStatus(index, 0);
    }

    @Implementation
    protected void pollHelpRequests()
    {
        log("help poll: server not reachable");
    }

    /**
     * The creation starts (0); the invite server is not reachable, so the engine reports no link
     * with its error, as it reports every link change.
     */
    @Implementation
    protected int createHelpInviteLink(int validity, String roleName, long role, String domain)
    {
        log("invite server for " + domain + " not reachable");
        service.onHelpInviteCreateResult("", SERVER_NOT_FOUND, -1, -1);
        return 0;
    }

    @Implementation
    protected void cancelHelpInviteLink()
    {
        log("no invite link to cancel");
    }

    @Implementation
    protected AppHost.HelpInviteProperties getHelpInviteSettings()
    {
        Element e = HostXml.child(settings().getDocumentElement(), "HelpInvite", true);
        AppHost.HelpInviteProperties s = new AppHost.HelpInviteProperties();
        try
        {
            s.maxLogins = Integer.parseInt(e.getAttribute("maxLogins"));
        }
        catch (NumberFormatException ex)
        {
            s.maxLogins = 0;
        }
        s.disconnectGuests = "1".equals(e.getAttribute("disconnectGuests"));
        s.stopHost = "1".equals(e.getAttribute("stopHost"));
        return s;
    }

    @Implementation
    protected void setHelpInviteSettings(int maxLogins, boolean disconnectGuests, boolean stopHost)
    {
        Document doc = settings();
        Element e = HostXml.child(doc.getDocumentElement(), "HelpInvite", true);
        e.setAttribute("maxLogins", Integer.toString(maxLogins));
        e.setAttribute("disconnectGuests", disconnectGuests ? "1" : "0");
        e.setAttribute("stopHost", stopHost ? "1" : "0");
        HostXml.save(doc);
    }

    // Screen and input: no screen driver is loaded here; a granted media projection gets its
    // capture back end

    @Implementation
    protected static boolean initScreenDriver(int mode, int fd, long samsungHandle)
    {
        log("screen driver mode " + mode);
        return true;
    }

    @Implementation
    protected static void closeNativeScreenshot()
    {
    }

    @Implementation
    protected static void changeScreenDriverZoom(boolean zoom)
    {
        log("zoom " + zoom);
    }

    @Implementation
    protected static void setupMediaProjection(Context context, int resultCode, android.content.Intent data)
    {
        log("media projection result " + resultCode);
        if (resultCode != Activity.RESULT_OK || AppHost.getInstance() == null)
            return;
        // Message 270 arrives on the service handler's thread, the one the capture runs on.
        ShadowAppHost engine = Shadow.extract(AppHost.getInstance());
        if (engine.capture == null)
            engine.capture = new MediaProjectionCapture(context, resultCode, data, new NativeScreenshot());
        else
            engine.capture.reconfigure(context, resultCode, data);
    }

    /** The capture the engine asks for frames when a guest views the screen; null until granted. */
    public MediaProjectionCapture getMediaProjectionCapture()
    {
        return capture;
    }

    @Implementation
    protected static void setupProximityScreenOffDetector(com.prileza.host.proximity.FrameProvider frameProvider)
    {
    }

    @Implementation
    protected static int getUnixFileDescriptor(java.io.FileDescriptor descriptor)
    {
        return -1;
    }

    @Implementation
    protected static long initSamsungRemoteControl()
    {
        return 0;
    }

    @Implementation
    protected static void sendKeypressEvent(android.view.KeyEvent event)
    {
        log("key " + event.getKeyCode() + " not injected");
    }
}
