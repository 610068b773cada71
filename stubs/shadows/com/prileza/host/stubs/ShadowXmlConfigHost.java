// Stand-in for the native library "host" (libhost.so): the natives of XmlConfigHost, one host
// configuration loaded from host.xml, changed through the setters and written back by SaveConfig.
package com.prileza.host.stubs;

import com.prileza.utils.XmlConfigHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.List;

@Implements(value = XmlConfigHost.class, isInAndroidSdk = false)
public class ShadowXmlConfigHost
{
    @RealObject
    private XmlConfigHost real;

    private Document doc;

    @Implementation
    protected int nativeCreate()
    {
        doc = HostXml.loadOrEmpty();
        return HostXml.handle(doc.getDocumentElement());
    }

    /** Also zeroes the pointer, so a later destroy (finalize) does nothing. */
    @Implementation
    protected void nativeDestroy()
    {
        if (doc != null)
            HostXml.releaseAll(doc);
        ReflectionHelpers.setField(real, "mNativePtr", 0);
    }

    @Implementation
    protected long LoadDefault()
    {
        Element root = doc.getDocumentElement();
        while (root.getFirstChild() != null)
            root.removeChild(root.getFirstChild());
        return 0;
    }

    @Implementation
    protected boolean SaveConfig()
    {
        return HostXml.save(doc);
    }

    @Implementation
    protected boolean GetAllowPassiveMode()
    {
        return HostXml.getBool(doc, "AllowPassiveMode", false);
    }

    @Implementation
    protected void SetAllowPassiveMode(boolean value)
    {
        HostXml.setBool(doc, "AllowPassiveMode", value);
    }

    @Implementation
    protected int GetExitIdleWait()
    {
        return HostXml.getInt(doc, "ExitIdleWait", 0);
    }

    // Guest access security

    @Implementation
    protected boolean GetPromptPassword()
    {
        return HostXml.getBool(doc, "PromptPassword", true);
    }

    @Implementation
    protected boolean SetPromptPassword(boolean value)
    {
        HostXml.setBool(doc, "PromptPassword", value);
        return true;
    }

    @Implementation
    protected String GetDefaultPassword()
    {
        String v = HostXml.get(doc, "DefaultPassword");
        return v == null ? "" : v;
    }

    @Implementation
    protected int SetDefaultPassword(String password)
    {
        HostXml.set(doc, "DefaultPassword", password == null ? "" : password);
        return 0;
    }

    @Implementation
    protected int GetDefaultConfirmAccess()
    {
        return HostXml.getInt(doc, "DefaultConfirmAccess", 0);
    }

    @Implementation
    protected void SetDefaultConfirmAccess(int value)
    {
        HostXml.setInt(doc, "DefaultConfirmAccess", value);
    }

    // Encryption: eight flags, all allowed until set

    @Implementation
    protected int GetEncryptionsAllowed(boolean[] flags)
    {
        String v = HostXml.get(doc, "EncryptionsAllowed");
        for (int i = 0; i < flags.length; i++)
            flags[i] = v == null || (i < v.length() && v.charAt(i) == '1');
        return 0;
    }

    @Implementation
    protected void SetEncryptionsAllowed(boolean[] flags)
    {
        StringBuilder v = new StringBuilder();
        for (boolean f : flags)
            v.append(f ? '1' : '0');
        HostXml.set(doc, "EncryptionsAllowed", v.toString());
    }

    // Log setup

    @Implementation
    protected boolean GetLogLocally()
    {
        return HostXml.getBool(doc, "LogLocally", false);
    }

    @Implementation
    protected void SetLogLocally(boolean value)
    {
        HostXml.setBool(doc, "LogLocally", value);
    }

    @Implementation
    protected String GetLogFilename()
    {
        String v = HostXml.get(doc, "LogFilename");
        return v == null ? "" : v;
    }

    @Implementation
    protected void SetLogFilename(String value)
    {
        HostXml.set(doc, "LogFilename", value);
    }

    // Connections (profiles)

    @Implementation
    protected int GetNumConnections()
    {
        return HostXml.tags(HostXml.connections(doc), -1).size();
    }

    @Implementation
    protected int nativeGetConnection(int idx)
    {
        List<Element> tags = HostXml.tags(HostXml.connections(doc), -1);
        return idx < 0 || idx >= tags.size() ? 0 : HostXml.handle(tags.get(idx));
    }

    /**
     * Adds a web-connect connection (tag 83), enabled, at pos (at the end when pos is out of
     * range).
     */
    @Implementation
    protected int nativeAddConnection(int pos)
    {
        List<Element> tags = HostXml.tags(HostXml.connections(doc), -1);
        Element tag = HostXml.newTag(HostXml.connections(doc), XmlConfigHost.PROFILE_WEBCONNECT,
                pos >= 0 && pos < tags.size() ? tags.get(pos) : null);
        HostXml.setAttr(tag, 23, "1");
        return HostXml.handle(tag);
    }

    @Implementation
    protected boolean RemoveConnection(int idx)
    {
        List<Element> tags = HostXml.tags(HostXml.connections(doc), -1);
        if (idx < 0 || idx >= tags.size())
            return false;
        HostXml.connections(doc).removeChild(tags.get(idx));
        return true;
    }

    @Implementation
    protected int nativeGetFirstUdpProfile()
    {
        List<Element> tags = HostXml.tags(HostXml.connections(doc), XmlConfigHost.PROFILE_UDP);
        return tags.isEmpty() ? 0 : HostXml.handle(tags.get(0));
    }

    /** Reports each SecurityRole element (name, timestamp) through onSecurityRole. */
    @Implementation
    protected void enumSecurityRoles()
    {
        for (Element role : HostXml.children(doc.getDocumentElement(), "SecurityRole"))
        {
            long timestamp = 0;
            try
            {
                timestamp = Long.parseLong(role.getAttribute("timestamp"));
            }
            catch (NumberFormatException e)
            {
                // no timestamp
            }
            real.onSecurityRole(role.getAttribute("name"), timestamp);
        }
    }
}
