package com.prileza.utils;

import com.prileza.host.HostConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Java view of one native host configuration. Every native method works on the object created in
 * the instance initializer and referenced by mNativePtr.
 */
public class XmlConfigHost {
	// Tag Ids
	public static final int PROFILE_UDP = 18;
	public static final int PROFILE_TCP = 17;
	public static final int PROFILE_WEBCONNECT = 83;

	private static final boolean ENABLE_VERBOSE = false;

	private int mNativePtr;

	private List mSecurityRoles;

	{
		// HostConfig is touched before nativeCreate, presumably to set up native state first; keep
		// this order.
		HostConfig.getInstance();
		mNativePtr = nativeCreate();
	}

	public XmlConfigHost() {
	};

	private static final void verbose(String msg) {
	}

	/**
	 * Resets the list on each call; the native enumeration fills it through onSecurityRole
	 * callbacks, so onSecurityRole must not run before this method has created the list.
	 */
	public List getSecurityRoles() {
		mSecurityRoles = new ArrayList();
		enumSecurityRoles();
		return mSecurityRoles;
	}

	/**
	 * Called back from enumSecurityRoles; it throws if no enumeration has started, because the
	 * list is still null.
	 */
	public void onSecurityRole(String role, long timestamp) {
		mSecurityRoles.add(new NamedTimestamp(role, timestamp));
	}

	/**
	 * Every XmlTagInstance getter below returns null when the native side yields a zero pointer.
	 */
	public XmlTagInstance GetFirstUdpProfile() {
		int ptr = nativeGetFirstUdpProfile();
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	/**
	 * mNativePtr is reset here, so a second call, including the one from finalize, does nothing.
	 */
	public void destroy() {
		if (mNativePtr != 0) {
			nativeDestroy();
			mNativePtr = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			destroy();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Loads default values to current configuration.
	 *
	 * @return result code.
	 */
	public native long LoadDefault();

	/**
	 * Saves current configuration.
	 *
	 * @return result of saving, true if success, false otherwise.
	 */
	public native boolean SaveConfig();

	/**
	 * Gets the access mode.
	 *
	 * @return the access mode.
	 */
	public native int GetAccessMode();

	/**
	 * Sets the access mode.
	 *
	 * @param accessMode
	 *            : new value for the access mode.
	 */
	public native void SetAccessMode(int accessMode);

	/**
	 * Returns application root node doctype.
	 *
	 * @return the document type.
	 */
	public native String Doctype();

	public native boolean GetLoadAtBoot();

	public native void SetLoadAtBoot(boolean loadAtBoot);

	public native void SetLoadAsMinimized(boolean loadAsMinimized);

	public native boolean GetLoadAsMinimized();

	public native void SetHideWhenMinimized(boolean hideWhenMinimized);

	public native boolean GetHideWhenMinimized();

	public native void SetStartAtLoad(boolean startAtLoad);

	public native boolean GetStartAtLoad();

	public native void SetStartAtTime(boolean enable, int hour, int minute);

	public native boolean SetPromptPassword(boolean promptPassword);

	public native boolean GetPromptPassword();

	public native void SetStealthMode(boolean stealthMode);

	public native boolean GetStealthMode();

	public native boolean GetStartAtTimeEnabled();

	public native int GetStartAtTimeHour();

	public native int GetStartAtTimeMinute();

	public native void SetKeepAlive(boolean keepAlive);

	public native boolean GetKeepAlive();

	/**
	 * Sets the default password.
	 *
	 * @param password
	 *            - default password.
	 *
	 * @return the error code.
	 */
	public native int SetDefaultPassword(String password);

	/**
	 * Returns the default password.
	 *
	 * @return the default password.
	 */
	public native String GetDefaultPassword();

	/**
	 * Sets the shared password.
	 *
	 * @param password
	 *            - shared password.
	 *
	 * @return the error code.
	 */
	public native int SetSharedPassword(String password);

	public native void SetInvalidPasswordAction(int invalidPasswordAction);

	public native int GetInvalidPasswordAction();

	public native void SetMaxInvalidPassword(int maxInvalidPassword);

	public native int GetMaxInvalidPassword();

	public native void SetDefaultConfirmAccess(int defaultConfirmAccess);

	public native int GetDefaultConfirmAccess();

	public native void SetAuthenticationTimeout(int authenticationTimeout);

	public native int GetAuthenticationTimeout();

	public native void SetHangupAction(int hangupAction);

	public native int GetHangupAction();

	public native int GetExitIdleWait();

	public native void SetConfirmAccessTimeout(int confirmAccessTimeout);

	public native int GetConfirmAccessTimeout();

	public native boolean GetStandbyOnExitIdle();

	public native void SetInactivityTimeout(int inactivityTimeout);

	public native int GetInactivityTimeout();

	public native boolean GetAfterConMessage();

	public native void SetAfterConMessage(boolean value);

	public native int GetAfterConMessageSec();

	public native void SetAfterConMessageSec(int value);

	public native boolean GetOnConSound();

	public native void SetOnConSound(boolean value);

	public native boolean GetOnConMessage();

	public native void SetOnConMessage(boolean value);

	public native boolean GetOnConTopMost();

	public native void SetOnConTopMost(boolean value);

	public native boolean GetOnConMinimize();

	public native void SetOnConMinimize(boolean value);

	public native int GetOnConMessageSec();

	public native void SetOnConMessageSec(int value);

	public native boolean GetFileTransferBeforeLogin();

	public native void SetFileTransferBeforeLogin(boolean value);

	public native boolean GetAllowMultiSession();

	public native void SetAllowMultiSession(boolean value);

	public native boolean GetAllowPassiveMode();

	public native void SetAllowPassiveMode(boolean value);

	public native boolean GetMaintenancePasswordProtectAction();

	public native void SetMaintenancePasswordProtectAction(boolean value);

	public native boolean GetMaintenancePasswordProtectConfiguration();

	public native void SetMaintenancePasswordProtectConfiguration(boolean value);

	/**
	 *
	 * @return true if needs to display client name.
	 */
	public native boolean GetDurConDisplayGuestName();

	/**
	 * Sets whether the client name is displayed when session is in process.
	 *
	 * @param durConDisplayGuestName
	 */
	public native void SetDurConDisplayGuestName(boolean durConDisplayGuestName);

	/**
	 *
	 * @return true if animation require when the session is on process.
	 */
	public native boolean GetDurConAnimateTrayIcon();

	/**
	 * Sets whether and animation require or not when session is in process.
	 *
	 * @param durConAnimate
	 */
	public native void SetDurConAnimateTrayIcon(boolean durConAnimate);

	/**
	 *
	 * @return true if needs to show sound when on session.
	 */
	public native boolean GetDurConSound();

	/**
	 * Sets whether the host needs to show sound when on session.
	 *
	 * @param durConSound
	 *            - true to show sounds when the session is on process.
	 */
	public native void SetDurConSound(boolean durConSound);

	public native int GetDurConSondIntervalSec();

	public native void SetDurConSondIntervalSec(int value);

	/**
	 * Checks if loaded activation id has maintenance password.
	 *
	 * @return true if has maintenance password or false otherwise.
	 */
	public native boolean HasMaintenancePassword();

	/**
	 * Sets whether the tray icon is shown.
	 *
	 * @param value
	 */
	public native void SetShowTrayIcon(boolean value);

	public native int SetMaintenancePassword(String password);

	public native int SetMaintenancePasswordAuth(String password);

	/**
	 * Returns whether the tray icon is shown.
	 */
	public native boolean GetShowTrayIcon();

	public native String GetMaintenancePassword();

	public native String GetMaintenancePasswordAuth();

	public native void SetRetainInputState(boolean value);

	public native boolean GetRetainInputState();

	public native boolean GetScreenDensityOptimization();

	public native void SetScreenDensityOptimization(boolean value);

	public native int GetNumConnections();

	public XmlTagInstance GetConnection(int idx) {
		int ptr = nativeGetConnection(idx);
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	public XmlTagInstance AddConnection(int pos) {
		int ptr = nativeAddConnection(pos);
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	public native boolean RemoveConnection(int idx);

	/**
	 * Returns -1 when no profile has the name. It throws if pName is null, or if GetConnection
	 * returns null for an index below the count.
	 */
	public Integer getProfileIndexByName(String pName) {
		int nConnections = GetNumConnections();
		for (int i = 0; i < nConnections; i++) {
			if (pName.equals(this.GetConnection(i).getNameAttr())) {
				return Integer.valueOf(i);
			}
		}
		return Integer.valueOf(-1);
	}

	public List getProfilesNames() {
		int nConnections = GetNumConnections();
		List profileNames = new ArrayList();
		for (int i = 0; i < nConnections; i++) {
			profileNames.add(this.GetConnection(i).getNameAttr());
		}
		return profileNames;
	}

	/**
	 * Only the first occurrence of oldName is removed, so a name held by two profiles still counts
	 * as taken. Returns true when newName clashes with another profile.
	 */
	public Boolean checkProfileName(String newName, String oldName) {
		List names = getProfilesNames();
		names.remove(oldName);
		return names.contains(newName);
	}

	/**
	 * The three profile checks compare the tag id with PROFILE_TCP, PROFILE_UDP or
	 * PROFILE_WEBCONNECT, and return false for an index with no connection.
	 */
	public boolean isTCPProfile(int profIdx) {
		XmlTagInstance conTag = GetConnection(profIdx);
		if (conTag == null) {
			return false;
		}
		return conTag.getId() == PROFILE_TCP;
	}

	public boolean isUDPProfile(int profIdx) {
		XmlTagInstance conTag = GetConnection(profIdx);
		if (conTag == null) {
			return false;
		}
		return conTag.getId() == PROFILE_UDP;
	}

	public boolean isCloudProfile(int profIdx) {
		XmlTagInstance connTag = GetConnection(profIdx);
		if (connTag == null) {
			return false;
		}
		return (connTag.getId() == PROFILE_WEBCONNECT);
	}

	/**
	 * Returns false without changing anything when no connection exists at idx.
	 */
	public Boolean setProfileEnabled(int idx, Boolean needEnabled) {
		XmlTagInstance conTag = GetConnection(idx);
		if (conTag == null) {
			return false;
		}
		conTag.setEnabledAttr(needEnabled);
		return true;
	}

	public native void SetEncryptionsAllowed(boolean[] flags);

	/**
	 * Reads 8 native flags and returns 7, dropping index 1; list position n maps to native index
	 * n+1 for n of 1 or more.
	 */
	public List getEncryptionsAllowed() {
		// The array size must match what the native side writes.
		boolean[] flags = new boolean[8];
		List ret = new ArrayList();

		GetEncryptionsAllowed(flags);

		// The native flag at index 1 is not exposed.
		ret.add(flags[0]);
		ret.add(flags[2]);
		ret.add(flags[3]);
		ret.add(flags[4]);
		ret.add(flags[5]);
		ret.add(flags[6]);
		ret.add(flags[7]);

		return ret;
	}

	/**
	 * Expects at least 7 Boolean entries in getEncryptionsAllowed order; a shorter list throws
	 * IndexOutOfBoundsException.
	 */
	public void setEncryptionsAllowed(List flags) {
		// The native flag at index 1 is not exposed and is always written as false.
		SetEncryptionsAllowed(new boolean[] { (Boolean) flags.get(0), false, (Boolean) flags.get(1),
				(Boolean) flags.get(2), (Boolean) flags.get(3), (Boolean) flags.get(4), (Boolean) flags.get(5),
				(Boolean) flags.get(6) });
	}

	public native int GetEncryptionsAllowed(boolean[] flags);

	public native boolean GetPublicHostname();

	public native void SetPublicHostname(boolean value);

	public native String GetHostName();

	public native void SetHostName(String value);

	public native String GetHostNameUsed();

	public native int GetHostNamingMode();

	public native void SetHostNameingMode(int value);

	public native String GetHostNameSeparator();

	public native void SetHostNameSeparator(String value);

	public native boolean GetPrefixWithDomain();

	public native void SetPrefixWithDomain(boolean value);

	public native boolean GetPublicUsername();

	public native void SetPublicUsername(boolean value);

	public native String GetLogWinName();

	public native void SetLogWinName(String value);

	public native String GetLogWinClass();

	public native void SetLogWinClass(String value);

	public native String GetLogWinIdIn();

	public native void SetLogWinIdIn(String value);

	public native String GetLogWinIdOut();

	public native void SetLogWinIdOut(String value);

	public native int GetLogWinMessageNumber();

	public native boolean GetLogWinUse();

	public native void SetLogWinUse(boolean value);

	public native String GetLogNssHostname();

	public native boolean GetLogNssUse();

	public native boolean GetLogLocally();

	public native void SetLogLocally(boolean value);

	public native String GetLogFilename();

	public native void SetLogFilename(String value);

	public native boolean GetLogSysUse();

	public native void SetLogSysUse(boolean value);

	public native String GetConnectionServerCMURL();

	public native boolean SetConnectionServerCMURL(String value);

	public native String GetConnectionServerPassPhrase();

	public native boolean SetConnectionServerPassPhrase(String value);

	/**
	 * Gets the value of NnsUse attribute.
	 *
	 * @return the Boolean value.
	 */
	public native boolean GetNnsUse();

	public native boolean GetNnsUseOverridePort();

	public native int GetNnsOverridePort();

	public native String GetNnsPrimaryServer();

	public native String GetNnsSecondaryServer();

	public native String GetNnsNamespace();

	public native void SetNoActiveMode(boolean value);

	public native boolean GetNoActiveMode();

	/**
	 * Indicates whether the exit menu item is hidden.
	 *
	 * @return true if the exit menu item is hidden.
	 */
	public native boolean GetHideExitMenuitem();

	/**
	 * Gets the value NumAddressList attribute.
	 *
	 * @return the address list size.
	 */
	public native int GetNumAddressList();

	/**
	 * Gets the address list with provided name.
	 *
	 * @param name
	 *            - address list name.
	 *
	 * @return TagInstance address list resource.
	 */
	public XmlTagInstance GetAddressList(String name) {
		int ptr = nativeGetAddressList(name);
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	/**
	 * Gets the address list resource.
	 *
	 * @return XmlTagInstance - address list resource
	 */
	public XmlTagInstance GetAddressLists() {
		int ptr = nativeGetAddressLists();
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	/**
	 * Adds of address list with provided name.
	 *
	 * @param name
	 *            - address list name.
	 *
	 * @return boolean result of address list addition operation.
	 */
	public native boolean AddAddressList(String name);

	/**
	 * Gets the value of NumHelpRequests attribute.
	 *
	 * @return the help requests size.
	 */
	public native int GetNumHelpRequests();

	/**
	 * Gets the help request resource.
	 *
	 * @param idx
	 *            - index of help request to get.
	 * @return XmlTagInstance
	 */
	public XmlTagInstance GetHelpRequest(int idx) {
		int ptr = nativeGetHelpRequest(idx);
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	public native String GetHelpRequestName(int idx);

	public native boolean SetHelpRequestName(int idx, String value);

	public native boolean GetHelpRequestEnabled(int idx);

	public native boolean SetHelpRequestEnabled(int idx, boolean value);

	public native int GetHelpRequestMode(int idx);

	public native boolean SetHelpRequestMode(int idx, int value);

	public native boolean GetHelpRequestUseComProfAny(int idx);

	public native boolean SetHelpRequestUseComProfAny(int idx, boolean value);

	public native String GetHelpRequestProblemDescription(int idx);

	public native boolean SetHelpRequestProblemDescription(int idx, String value);

	public native boolean GetHelpRequestAddIconToTray(int idx);

	public native boolean SetHelpRequestAddIconToTray(int idx, boolean value);

	public native boolean GetHelpRequestUseHTTP(int idx);

	public native boolean SetHelpRequestUseHTTP(int idx, boolean value);

	public native String GetHelpRequestAddress(int idx);

	public native boolean SetHelpRequestAddress(int idx, String value);

	public native int GetHelpRequestTCPPort(int idx);

	public native boolean SetHelpRequestTCPPort(int idx, int value);

	public native String GetHelpRequestTicket(int idx);

	public native boolean SetHelpRequestTicket(int idx, String value);

	public native int GetHelpRequestTimeOut(int idx);

	public native boolean SetHelpRequestTimeOut(int idx, int value);

	public native int GetHelpRequestGwLoginUseWindows(int idx);

	public native boolean SetHelpRequestGwLoginUseWindows(int idx, int value);

	public native String GetHelpRequestGwLoginDomain(int idx);

	public native boolean SetHelpRequestGwLoginDomain(int idx, String value);

	public native String GetHelpRequestGwLoginUserName(int idx);

	public native boolean SetHelpRequestGwLoginUserName(int idx, String value);

	public native String GetHelpRequestGwLoginPassword(int idx);

	public native boolean SetHelpRequestGwLoginPassword(int idx, String value);

	public native String GetHelpRequestUseComProfSpecific(int idx);

	public native boolean SetHelpRequestUseComProfSpecific(int idx, String value);

	public native boolean GetDaemonUseTray();

	public native long AddSystemUserWithFullAccess(String usr);

	public native boolean CheckSystemUserData();

	/**
	 * Adds new http connection to configuration.
	 *
	 * @return index of added HTTP profile
	 */
	public native int AddHttpConnection();	

	/**
	 * Returns the security server group id.
	 */
	public native String GetSecurityServerGroupId();

	/**
	 * Returns the Webconnect tag.
	 *
	 * @return instance XmlTagInstance, or null if absent.
	 */
	public XmlTagInstance GetWebconnect() {
		int ptr = nativeGetWebconnect();
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	/**
	 * Returns MaintenancePasswordTag.
	 *
	 * @return instance XmlTagInstance, or null if absent.
	 */
	public XmlTagInstance GetMaintenancePasswordTag() {
		int ptr = nativeGetMaintenancePasswordTag();
		return ptr == 0 ? null : new XmlTagInstance(ptr);
	}

	public native boolean SetWebconnectUsr(String usr);

	public native boolean SetWebconnectDom(String dom);

	public native boolean SetWebconnectPas(String pas);

	public native boolean SetWebconnectPol(int pol);

	public native boolean SetWebconnectURL(String url);

	public native boolean SetWebconnectTimeout(int timeout);

	public native int GetWebconnectPol();

	public native String GetWebconnectUsr();

	public native String GetWebconnectDom();

	public native String GetWebconnectPas();

	public native String GetWebconnectURL();

	public native int GetWebconnectTimeout();

	// Native methods

	/**
	 * Native pointer creation.
	 *
	 * @return native pointer initialization result.
	 */
	private native int nativeCreate();

	/**
	 * Destroys native pointer.
	 */
	private native void nativeDestroy();

	/**
	 * Gets address list by provided name.
	 *
	 * @param name
	 *            - address list name to get.
	 * @return int result.
	 */
	private native int nativeGetAddressList(String name);

	/**
	 * Enumerates security roles; each one is reported through onSecurityRole.
	 */
	private native void enumSecurityRoles();

	/**
	 * Gets the address list resource.
	 *
	 * @return pointer to the address list resource.
	 */
	private native int nativeGetAddressLists();

	/**
	 * Gets the help request resource.
	 *
	 * @param idx
	 *            - index to get help request resource.
	 * @return pointer to the help request resource.
	 */
	private native int nativeGetHelpRequest(int idx);

	/**
	 * Gets connection by index.
	 *
	 * @param idx
	 *            - index of profile to get.
	 *
	 * @return pointer to the corresponding connection.
	 */
	private native int nativeGetConnection(int idx);

	/**
	 * Gets first UDP connection.
	 *
	 * @return pointer to the first UDP connection.
	 */
	private native int nativeGetFirstUdpProfile();

	/**
	 * Adds new `Connection`.
	 *
	 * @return pointer to the added and configured `Connection` resource.
	 */
	private native int nativeAddConnection(int pos);

	/**
	 * Gets WebConnect profile.
	 *
	 * @return pointer to the WebConnect profile.
	 */
	private native int nativeGetWebconnect();

	/**
	 * Gets MaintenancePassword resource.
	 *
	 * @return pointer to the MaintenancePassword resource.
	 */
	private native int nativeGetMaintenancePasswordTag();
}
