package com.prileza.host;

/**
 * The host's startup flags as HostConfig reads and saves them. The native array holds the flag
 * mask, the has-extra marker (nonzero when set), extra1 and extra2, the order saveStartupFlags
 * takes them in.
 */
public class HostFlags
{
	/** Load the host at boot (flag 1). */
	public boolean loadAtBoot;
	/** Start the host when the app starts (flag 2). */
	public boolean startAtLoad;
	/** Host-side zoom (flag 4). */
	public boolean hostSideZoom;
	/** Allow passive (wake-up) mode (flag 8). */
	public boolean allowPassiveMode;
	public boolean hasExtra;
	public int extra1;
	public int extra2;

	public HostFlags(int[] fromNative)
	{
		// fromNative needs at least four entries, or an ArrayIndexOutOfBoundsException is thrown.
		// For example, a mask of 5 sets loadAtBoot and hostSideZoom.
		int val = fromNative[0];
		loadAtBoot = (val & 1) != 0;
		startAtLoad = (val & 2) != 0;
		hostSideZoom = (val & 4) != 0;
		allowPassiveMode = (val & 8) != 0;
		hasExtra = fromNative[1] != 0;
		extra1 = fromNative[2];
		extra2 = fromNative[3];
	}
}
