// Stand-in for the native library "host" (libhost.so): the natives of XmlTagInstance, one tag of
// the configuration that an XmlConfigHost loaded from host.xml (saved with that configuration).
package com.prileza.host.stubs;

import com.prileza.utils.XmlTagInstance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

@Implements(value = XmlTagInstance.class, isInAndroidSdk = false)
public class ShadowXmlTagInstance
{
    @RealObject
    private XmlTagInstance real;

    private Element tag;

    @Implementation
    protected int nativeCreate()
    {
        int ptr = ReflectionHelpers.getField(real, "mNativePtr");
        tag = HostXml.element(ptr);
        return ptr;
    }

    @Implementation
    protected void nativeDestroy()
    {
        HostXml.release((Integer) ReflectionHelpers.getField(real, "mNativePtr"));
        ReflectionHelpers.setField(real, "mNativePtr", 0);
        tag = null;
    }

    @Implementation
    protected int getId()
    {
        return tag == null ? 0 : HostXml.tagId(tag);
    }

    @Implementation
    protected int getNumericAttributeValue(int attrId, int defaultValue)
    {
        return tag == null ? defaultValue : HostXml.numAttr(tag, attrId, defaultValue);
    }

    @Implementation
    protected void setNumericAttributeValue(int attrId, int value)
    {
        if (tag != null)
            HostXml.setAttr(tag, attrId, Integer.toString(value));
    }

    @Implementation
    protected String getStringAttributeValue(int attrId)
    {
        String value = tag == null ? null : HostXml.attr(tag, attrId);
        return value == null ? "" : value;
    }

    @Implementation
    protected void setStringAttributeValue(int attrId, String value)
    {
        if (tag != null)
            HostXml.setAttr(tag, attrId, value);
    }
}
