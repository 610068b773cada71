/*
 * Name and connection count of one running profile, formatted by MainViewBroadcaster into its
 * running profiles text.
 */
package com.prileza.host;

final class RunningProfileInfo {
	public String profileName;
	public int connectionCount;
	
	RunningProfileInfo(String profileName, int connectionCount) {
		this.profileName = profileName;
		this.connectionCount = connectionCount;
	}
}
