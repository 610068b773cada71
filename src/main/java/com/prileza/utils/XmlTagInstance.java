package com.prileza.utils;

/**
 * Java handle to one native tag; mNativePtr is the pointer returned by the native lookup.
 */
public class XmlTagInstance {
	private int mNativePtr;

	/**
	 * These tag ids equal the PROFILE_ constants in XmlConfigHost and must stay in step with them.
	 */
	public static final int TAG_PROFILE_UDP = 18;

	public static final int TAG_PROFILE_TCP = 17;

	public static final int TAG_PROFILE_CLOUD = 83;

	// Attribute IDs
	private static final int USE_HTTP_ATTR_ID = 163;
	private static final int USE_TCP_ATTR_ID = 164;
	/**
	 * Boolean-like attributes are stored as 0 or 1.
	 */
	private static final int ENABLED_ATTR_ID = 23; // value 0 or 1
	private static final int ACCOUNT_ATTR_ID = 200;
	private static final int DOMAIN_ATTR_ID = 201;
	private static final int PASSWORD_ATTR_ID = 202;
	private static final int INTERVAL_ATTR_ID = 216;

	private static final int NAME_ATTR_ID = 22;
	private static final int PORT_ATTR_ID = 27;
	private static final int URL_ATTR_ID = 199;
	private static final int MC_ACCOUNT_CONFIGURED_ATTR_ID = 342;
	//cloud notification
	private static final int PUSH_NOTIFICATIONS_ID = 366;


	/**
	 * nativeCreate is called after the pointer is stored, and its return value is ignored.
	 */
	public XmlTagInstance(int ptr) {
		mNativePtr = ptr;
		nativeCreate();
	}

	/**
	 * No finalize here, so native cleanup happens only through an explicit destroy call.
	 */
	public void destroy() {
		if (mNativePtr != 0) {
			nativeDestroy();
			mNativePtr = 0;
		}
	}

	/**
	 * Gets numeric attribute value.
	 *
	 * @param attrId
	 *            : attribute identifier.
	 * @param defaultValue
	 *            : default value of attribute.
	 *
	 * @return the value.
	 */
	public native int getNumericAttributeValue(int attrId, int defaultValue);

	/**
	 * Gets tag identifier.
	 *
	 * @return tag identifier.
	 */
	public native int getId();

	/**
	 * Gets total number of children.
	 *
	 * @return int result.
	 */
	public native int getNumChildren();

	/**
	 * Gets total number of attributes, that store numbers.
	 *
	 * @return int result.
	 */
	public native int getNumAttributesNumber();

	/**
	 * Gets total number of attributes, that store strings.
	 *
	 * @return int result.
	 */
	public native int getNumAttributesString();

	/**
	 * Gets total number tags of provided type.
	 *
	 * @param id
	 *            : tag type.
	 * @return int result.
	 */
	public native int getNumChildTagsOfType(int id);

	/**
	 * Gets child tag of provided type and index.
	 *
	 * @param id
	 *            : tag type.
	 * @param index
	 *            : child tag idenifier.
	 *
	 * @return XmlTagInstance with provided type and index.
	 */
	public XmlTagInstance getChildTagOfTypeWithIndex(int id, int index) {
		int ptr = nativeGetChildTagOfTypeWithIndex(id, index);
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	/**
	 * Get first child tag of provided type.
	 *
	 * @param id
	 *            : tag type.
	 *
	 * @return XmlTagInstance with provided type.
	 */
	public XmlTagInstance getFirstChildTagOfType(int id) {
		int ptr = nativeGetFirstChildTagOfType(id);
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	/**
	 * Adds tag with provided identifier.
	 *
	 * @param id
	 *            : tag type to be added.
	 *
	 * @return int result.
	 */
	public native int addTag(int id);

	public native int getEnumAttributeValue(int attrId, int defaultValue);

	public native void setNumericAttributeValue(int attrId, int value);

	public native void setEnumAttributeValue(int attrId, int value);

	public native String getStringAttributeValue(int attrId);

	public Boolean getUseTcpAttr(){
		// Only the value 1 counts as true, and a missing attribute defaults to 0, so it reads
		// false.
		return getNumericAttributeValue(USE_TCP_ATTR_ID, 0) == 1;
	}

	/**
	 * Gets value of UsePushNotifications attribute.
	 * @return boolean  value.
	 */
	public boolean getUsePushNotifications(){
		// Unlike the other flag getters, any nonzero value counts as true here.
		return getNumericAttributeValue(PUSH_NOTIFICATIONS_ID, 0) != 0;
	}

	public void setUseTcpAttr(Boolean val) {
		// A null Boolean throws NullPointerException when unboxed; the same holds for
		// setUseHttpAttr, setEnabledAttr and setWebconnectAccountConfigured.
		setNumericAttributeValue(USE_TCP_ATTR_ID, val ? 1 : 0);
	}
	public void setUsePushNotifications(boolean val) {
		setNumericAttributeValue(PUSH_NOTIFICATIONS_ID, val ? 1 : 0);
	}

	public Boolean getUseHttpAttr() {
		return getNumericAttributeValue(USE_HTTP_ATTR_ID, 0) == 1;
	}

	public void setUseHttpAttr(Boolean val) {
		setNumericAttributeValue(USE_HTTP_ATTR_ID, val ? 1 : 0);
	}

	public boolean getEnabledAttr() {
		return getNumericAttributeValue(ENABLED_ATTR_ID, 0) == 1;
	}

	public void setEnabledAttr(Boolean val) {
		setNumericAttributeValue(ENABLED_ATTR_ID, val ? 1 : 0);
	}

	public String getAccountAttr() {
		return getStringAttributeValue(ACCOUNT_ATTR_ID);
	}

	public void setAccountAttr(String val) {
		setStringAttributeValue(ACCOUNT_ATTR_ID, val);
	}

	public String getNameAttr() {
		return getStringAttributeValue(NAME_ATTR_ID);
	}

	public void setNameAttr(String val) {
		setStringAttributeValue(NAME_ATTR_ID, val);
	}

	public int getReceivePortAttr() {
		return getNumericAttributeValue(PORT_ATTR_ID, 0);
	}

	public void setReceivePortAttr(int val) {
		setNumericAttributeValue(PORT_ATTR_ID, val);
	}

	public String getUrlAttr() {
		return getStringAttributeValue(URL_ATTR_ID);
	}

	public void setUrlAttr(String val) {
		setStringAttributeValue(URL_ATTR_ID, val);
	}

	public int getPollIntervalAttr() {
		return getNumericAttributeValue(INTERVAL_ATTR_ID, 0);
	}

	public void setPollIntervalAttr(int val) {
		setNumericAttributeValue(INTERVAL_ATTR_ID, val);
	}

	public String getDomainAttr() {
		return getStringAttributeValue(DOMAIN_ATTR_ID);
	}

	public void setDomainAttr(String val) {
		setStringAttributeValue(DOMAIN_ATTR_ID, val);
	}

	public String getPasswordAttr() {
		return getStringAttributeValue(PASSWORD_ATTR_ID);
	}

	public void setPasswordAttr(String val) {
		setStringAttributeValue(PASSWORD_ATTR_ID, val);
	}

	public boolean getWebconnectAccountConfigured() {
		return getNumericAttributeValue(MC_ACCOUNT_CONFIGURED_ATTR_ID, 0) == 1;
	}

	public void setWebconnectAccountConfigured(Boolean val) {
		setNumericAttributeValue(MC_ACCOUNT_CONFIGURED_ATTR_ID, val ? 1 : 0);
	}

	public native void setStringAttributeValue(int attrId, String value);

	/**
	 * Passes the child's native pointer; child must not be null.
	 */
	public int removeTag(XmlTagInstance child) {
		return nativeRemoveTag(child.mNativePtr);
	}

	/**
	 * Creates native pointer.
	 *
	 * @return pointer to the native object.
	 */
	private native int nativeCreate();

	/**
	 * Deletes native pointer.
	 */
	private native void nativeDestroy();

	/**
	 * Gets child tag of provided type and index.
	 *
	 * @param id
	 *            : tag type.
	 * @param index
	 *            : child tag idenifier.
	 *
	 * @return pointer to the child tag.
	 */
	private native int nativeGetChildTagOfTypeWithIndex(int id, int index);

	/**
	 * Get first child tag of provided type.
	 *
	 * @param id
	 *            : tag type.
	 *
	 * @return pointer to the first child tag.
	 */
	private native int nativeGetFirstChildTagOfType(int id);

	/**
	 * Remove tag.
	 *
	 * @param childPtr
	 *            : pointer of the child tag.
	 *
	 * @return error code.
	 */
	private native int nativeRemoveTag(int childPtr);
}
