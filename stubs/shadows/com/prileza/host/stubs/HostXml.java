// Stand-in for the native library "host" (libhost.so): its configuration part, the file host.xml
// in the config folder. Used by the shadows in this package; not part of the app.
package com.prileza.host.stubs;

import com.prileza.utils.common.AppDirs;
import com.prileza.utils.common.WLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * host.xml as the engine keeps it: a root element with one Settings element (an attribute per
 * setting, named as in XmlConfigHost's getters), a Connections element holding Tag elements (attribute
 * "id" is the tag id, "a&lt;n&gt;" the attribute with id n, nested Tag elements are child tags),
 * HelpRequest, HelpInvite and SecurityRole elements. Native handles are ints mapped to elements.
 */
final class HostXml
{
    static final String ROOT = "HostConfiguration";

    private static final Map<Integer, Element> handles = new HashMap<Integer, Element>();
    private static int nextHandle = 1;

    private HostXml()
    {
    }

    static File file()
    {
        return new File(AppDirs.getSdcardConfigPath("host.xml"));
    }

    /**
     * A missing file gives an empty configuration; an unreadable one gives null.
     */
    static Document load()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File file = file();
            if (file.isFile())
            {
                Document doc = factory.newDocumentBuilder().parse(file);
                if (doc.getDocumentElement() == null || !ROOT.equals(doc.getDocumentElement().getTagName()))
                {
                    WLog.w("host: " + file + " is not a host configuration");
                    return null;
                }
                return doc;
            }
            Document doc = factory.newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement(ROOT));
            return doc;
        }
        catch (Exception e)
        {
            WLog.w("host: cannot read configuration", e);
            return null;
        }
    }

    /**
     * A configuration to work on: the file's, or an empty one when the file can't be read.
     */
    static Document loadOrEmpty()
    {
        Document doc = load();
        if (doc == null)
        {
            try
            {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                doc.appendChild(doc.createElement(ROOT));
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
        return doc;
    }

    static boolean save(Document doc)
    {
        try
        {
            File file = file();
            file.getParentFile().mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
            return true;
        }
        catch (Exception e)
        {
            WLog.w("host: cannot save configuration", e);
            return false;
        }
    }

    /** First child element with this name, made when create is true. */
    static Element child(Element parent, String name, boolean create)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && name.equals(((Element) n).getTagName()))
                return (Element) n;
        }
        if (!create)
            return null;
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    static List<Element> children(Element parent, String name)
    {
        List<Element> list = new ArrayList<Element>();
        if (parent != null)
        {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element && name.equals(((Element) n).getTagName()))
                    list.add((Element) n);
            }
        }
        return list;
    }

    static Element settings(Document doc)
    {
        return child(doc.getDocumentElement(), "Settings", true);
    }

    static String get(Document doc, String name)
    {
        Element settings = settings(doc);
        return settings.hasAttribute(name) ? settings.getAttribute(name) : null;
    }

    static void set(Document doc, String name, String value)
    {
        if (value == null)
            settings(doc).removeAttribute(name);
        else
            settings(doc).setAttribute(name, value);
    }

    static boolean getBool(Document doc, String name, boolean def)
    {
        String v = get(doc, name);
        return v == null ? def : "1".equals(v);
    }

    static void setBool(Document doc, String name, boolean value)
    {
        set(doc, name, value ? "1" : "0");
    }

    static int getInt(Document doc, String name, int def)
    {
        try
        {
            String v = get(doc, name);
            return v == null ? def : Integer.parseInt(v);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    static void setInt(Document doc, String name, int value)
    {
        set(doc, name, Integer.toString(value));
    }

    static Element connections(Document doc)
    {
        return child(doc.getDocumentElement(), "Connections", true);
    }

    static int tagId(Element tag)
    {
        try
        {
            return Integer.parseInt(tag.getAttribute("id"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** Child tags of a tag (or of Connections) with the given id, or all when id is -1. */
    static List<Element> tags(Element parent, int id)
    {
        List<Element> list = new ArrayList<Element>();
        for (Element e : children(parent, "Tag"))
        {
            if (id == -1 || tagId(e) == id)
                list.add(e);
        }
        return list;
    }

    static Element newTag(Element parent, int id, Node before)
    {
        Element tag = parent.getOwnerDocument().createElement("Tag");
        tag.setAttribute("id", Integer.toString(id));
        parent.insertBefore(tag, before);
        return tag;
    }

    static String attr(Element tag, int attrId)
    {
        String name = "a" + attrId;
        return tag.hasAttribute(name) ? tag.getAttribute(name) : null;
    }

    static void setAttr(Element tag, int attrId, String value)
    {
        if (value == null)
            tag.removeAttribute("a" + attrId);
        else
            tag.setAttribute("a" + attrId, value);
    }

    static int numAttr(Element tag, int attrId, int def)
    {
        try
        {
            String v = attr(tag, attrId);
            return v == null ? def : Integer.parseInt(v);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    static synchronized int handle(Element e)
    {
        if (e == null)
            return 0;
        int h = nextHandle++;
        handles.put(h, e);
        return h;
    }

    static synchronized Element element(int handle)
    {
        return handles.get(handle);
    }

    static synchronized void release(int handle)
    {
        handles.remove(handle);
    }

    /** Drops every handle into this document. */
    static synchronized void releaseAll(Document doc)
    {
        for (Iterator<Element> it = handles.values().iterator(); it.hasNext();)
        {
            if (it.next().getOwnerDocument() == doc)
                it.remove();
        }
    }

    /** Enabled web-connect (tag 83) connections of the saved configuration. */
    static List<Element> enabledCloudTags(Document doc)
    {
        List<Element> list = new ArrayList<Element>();
        for (Element tag : tags(connections(doc), 83))
        {
            if (numAttr(tag, 23, 0) == 1)
                list.add(tag);
        }
        return list;
    }
}
